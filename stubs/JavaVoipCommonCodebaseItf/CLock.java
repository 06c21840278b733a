package JavaVoipCommonCodebaseItf;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the VoIP engine's global lock: the one process-wide lock taken around engine calls
 * and logging. The same thread may take it again while it holds it.
 */
public class CLock {

    private static final CLock instance = new CLock();

    private final ReentrantLock lock = new ReentrantLock();

    public static CLock getInstance() {
        return instance;
    }

    public void myLock() {
        lock.lock();
    }

    public void myUnlock() {
        lock.unlock();
    }
}
