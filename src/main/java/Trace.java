/**
 * 启动过程的调试标记。GMIDlet 在构造开始和结束时调用，发布版本中不做任何事。
 */
class Trace {

    /**
     * Both overloads have empty bodies, so calls record nothing.
     */
    static void mark(String name) {
    }

    static void mark() {
    }
}
