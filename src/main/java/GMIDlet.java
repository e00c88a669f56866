/*
 * Boots the game. The constructor publishes the MIDlet in the static instance, builds the
 * GameCanvas and starts a thread running run. That loop repaints the canvas, spaces frames about
 * FRAME_MS apart and counts them in frameCount, which other code reads for animation. destroyApp
 * clears the thread reference to end the loop, and shutdown destroys the app and notifies the
 * platform. quit instead routes through a game state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet implements Runnable {

    /**
     * 运行时对象
     */
    static Runtime runtime = Runtime.getRuntime();
    /**
     * 帧数计数器
     */
    static int frameCount;
    static short defaultSpeed = 40;
    /**
     * 加载任务的调度延时(毫秒)，由 GameEngine 按速度设置写入
     */
    static short speed;

    /**
     * 游戏实例
     */
    static GMIDlet instance;

    /**
     * 游戏主画布
     */
    GameCanvas canvas;

    /**
     * 游戏逻辑和渲染线程
     */
    Thread thread;

    public static final int REPAINT_MS = 16;

    /**
     * 每帧间隔时间(毫秒)
     */
    public static final int FRAME_MS = 62;

    /**
     * 上一帧时间，用于计算帧间隔
     */
    long lastFrameTime;

    /**
     * 构造函数，初始化游戏实例、画布和线程
     * 设置实例引用，创建游戏画布，启动游戏线程
     */
    public GMIDlet() {
        Trace.mark("begin");
        // Assigned before the canvas is created, so objects built from here on can reach the
        // MIDlet through GMIDlet.instance.
        instance = this;
        canvas = new GameCanvas();
        thread = new Thread(this);
        thread.start();
        Trace.mark();

    }

    public void openPaymentPage() {
        try {
            platformRequest(canvas.introScreen.canvas.paymentUrl());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void openUrl(int index) {
        try {
            // Index 0 reads the application property Tj1Url and index 1 reads Tj2Url; any
            // exception from the request is only printed.
            String url = getAppProperty("Tj" + (index + 1) + "Url");
            platformRequest(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 启动应用程序
     * 将画布设置为当前显示内容
     */
    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * 暂停应用程序
     * 此方法被 MIDP 调用，表示应用程序被暂停
     */
    public void pauseApp() {
    }

    /**
     * 销毁应用程序资源
     *
     * @param unconditional 是否无条件销毁
     */
    public void destroyApp(boolean unconditional) {
        // Clearing the reference makes the while loop in run exit after its current frame.
        thread = null;
    }

    /**
     * 关闭游戏
     * 调用destroyApp和notifyDestroyed，并清空实例引用
     */
    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;

    }

    /**
     * 退出游戏：先进入退出画面(状态17)，画面结束后由 GameCanvas 调用 shutdown
     */
    public static void quit() {
        GameCanvas.setState((byte) 17);
    }

    /**
     * 游戏主循环
     * 处理帧率控制和画布重绘
     */
    public void run() {
        while (thread != null) {
            if (lastFrameTime == 0) {
                lastFrameTime = System.currentTimeMillis();
            }
            frameCount++;
            try {
                canvas.repaint();
                long currentTime = System.currentTimeMillis();
                long deltaTime = currentTime - lastFrameTime;
                lastFrameTime = currentTime;
                // Sleeps off the rest of the frame and moves lastFrameTime to the expected wake
                // time: a 20 ms frame sleeps 42 ms, so the next delta is measured from the
                // wake-up. Frames of 62 ms or longer do not sleep.
                if (deltaTime < FRAME_MS) {
                    long sleepTime = FRAME_MS - deltaTime;
                    lastFrameTime += sleepTime;
                    Thread.sleep(sleepTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
