/**
 * 按键停顿状态。界面切换时（RenderCache.animateBox / animatePanel）暂停输入若干帧并清除按键记录。
 */
class KeyInput {

    /**
     * 剩余的停顿帧数
     */
    static int delay;

    /**
     * 最近按下的键
     */
    static int pressedKey;

    /**
     * 正在按住的键
     */
    static int heldKey;
}
