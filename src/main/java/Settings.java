/**
 * 游戏速度设置。GameEngine.applyGameSpeedFrom 每帧把当前档位的值写入 GMIDlet.speed
 * （GameEngine.scheduleState 调度加载任务前等待的毫秒数）。
 */
class Settings {

    /**
     * 各档速度对应的延时（毫秒）
     */
    static short[] speeds = {GMIDlet.defaultSpeed};

    /**
     * 当前速度档位
     */
    static int speedIndex = 0;
}
