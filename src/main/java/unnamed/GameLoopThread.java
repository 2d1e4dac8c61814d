/*
 * Drives the engine one frame per pass on a thread the constructor starts; stop() ends the loop
 * after its current pass.
 */
package unnamed;

/**
 * 游戏主循环线程
 */
final class GameLoopThread implements Runnable {
	private volatile Thread thread;
	private final GameEngine engine;

	public GameLoopThread(GameEngine engine) {
		this.engine = engine;
		this.thread = new Thread(this);
		this.thread.start();
	}

	public final void stop() {
		this.thread = null;
	}

	public final void run() {
		Thread current = Thread.currentThread();
		while (current == this.thread) {
			try {
				GameEngine.processFrame(this.engine);
				Thread.yield();
			} catch (Exception e) {
				e.printStackTrace();
				this.engine.handleError();
			}
			// Runs after every pass, including one whose exception went to handleError.
			this.engine.endFrame();
		}
	}
}
