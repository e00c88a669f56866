/**
 * 显示选项。
 */
class Options {

    /**
     * 界面切换时是否重新播放方框展开动画（RenderCache.animateBox）
     */
    static boolean animateBoxes = true;
}
