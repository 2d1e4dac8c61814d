/*
 * Calls the engine's packet sending about every 100 ms on a thread the constructor starts, until
 * stop() clears the thread field.
 */
package unnamed;

/**
 * 数据包发送线程
 */
final class PacketSenderThread implements Runnable {
	private volatile Thread thread;
	private final GameEngine engine;

	public PacketSenderThread(GameEngine engine) {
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
				GameEngine.sendPackets(this.engine);
				synchronized (this) {
					// The wait sits inside the try, so an interrupt lands in the catch and is
					// handled like a send error.
					this.wait(100L);
				}
			} catch (Exception e) {
				System.out.println("发送包错误");
				this.engine.handleError();
			}
		}
	}
}
