/*
 * Shows a timed prompt line and, when modal, a full-screen cover that takes over drawing and touch
 * until dismissed. showToast sets the shared static text, timer and active flag. update counts the
 * timer down each frame and clears the text at zero, while drawModal queues the cover, the text
 * and each visible button. Releasing a key while active, or a tap inside a visible button's
 * GameCanvas.buttonRects rectangle, calls close, which resets all three statics.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 触屏覆盖层控制器，由 GameCanvas 创建并每帧驱动。
 * showToast 在画面底部显示一段时间的提示文字；需要确认的提示会接管绘制和触摸（active），
 * 直到点中显示出的按钮或松开按键为止。
 */
class UiManager {

    /**
     * 为 true 时覆盖层接管 GameCanvas 的绘制和触摸
     */
    static boolean active = false;

    /**
     * 提示文字显示的帧数
     */
    static final int TOAST_FRAMES = 30;

    static String toastText;

    static int toastTimer;

    /**
     * 覆盖层显示哪些通用按钮，下标与 GameCanvas.buttonRects 相同
     */
    boolean[] buttonVisible = new boolean[GameCanvas.buttonRects.length];

    GameEngine game;

    UiManager(GameEngine game) {
        this.game = game;
    }

    /**
     * 每帧调用：显示尚未到时的提示文字
     */
    void update(int x, int y, int layer) {
        if (toastText == null) {
            return;
        }
        if (toastTimer <= 0) {
            toastText = null;
            return;
        }
        // Text is centred 40 pixels above the bottom of the 640x360 area at (x, y); with
        // TOAST_FRAMES at 30 it is queued on 30 calls, and the next call clears it.
        toastTimer--;
        RenderCache.queueString(toastText, x + 320, y + 360 - 40, RenderCache.anchorCenter, 0xffffff, layer);
    }

    /**
     * 覆盖层接管时的绘制：遮住画面，显示提示文字和可点的按钮
     */
    void drawModal(Graphics g, int x, int y, int layer) {
        // A filled rectangle of colour 0 covering the whole area is queued first, on the same
        // layer as the text and buttons.
        RenderCache.queueRect(x, y, 640, 360, true, RenderCache.anchorTopLeft, 0, layer);
        if (toastText != null) {
            RenderCache.queueString(toastText, x + 320, y + 180, RenderCache.anchorCenter, 0xffffff, layer);
        }
        // Buttons not marked in buttonVisible are neither drawn nor tappable; the array starts all
        // false, so nothing shows until entries are set.
        for (int i = 0; i < buttonVisible.length; i++) {
            if (buttonVisible[i]) {
                int[] rect = GameCanvas.buttonRects[i];
                RenderCache.queueRect(x + rect[0], y + rect[1], rect[2], rect[3], false, RenderCache.anchorTopLeft,
                        0xffffff, layer);
                RenderCache.queueString("\u786e\u5b9a", x + rect[0] + rect[2] / 2, y + rect[1] + rect[3] / 2,
                        RenderCache.anchorCenter, 0xffffff, layer);
            }
        }
    }

    /**
     * 松开按键即关闭接管中的覆盖层
     */
    void keyReleased(int keyCode) {
        if (active) {
            close();
        }
    }

    /**
     * 接管时只响应显示出的按钮
     */
    void pointerPressed(int x, int y) {
        // A tap outside every visible button is ignored, so the cover stays until a key is
        // released or a shown button is hit.
        for (int i = 0; i < buttonVisible.length; i++) {
            if (buttonVisible[i] && RenderCache.containsPoint(GameCanvas.buttonRects[i], x, y)) {
                close();
                return;
            }
        }
    }

    private static void close() {
        active = false;
        toastText = null;
        toastTimer = 0;
    }

    /**
     * 显示提示文字；modal 为 true 时覆盖层接管画面，等待确认
     */
    static void showToast(String text, boolean modal) {
        toastText = text;
        toastTimer = TOAST_FRAMES;
        // A non-modal call sets active to false, which also drops any cover shown before.
        active = modal;
    }
}
