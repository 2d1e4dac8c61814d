package unnamed;

/**
 * 带位置信息的异常类
 * 在发生异常时记录字符位置，便于定位错误
 */
public final class PositionedException extends Exception {
	private Throwable cause;

	public PositionedException(String msg, ParseLocation pos, Throwable cause) {
		super((msg == null ? "" : msg + " ") + (pos == null ? "" : ("(position:" + pos.getPositionDescription() + ") ")) +
				(cause == null ? "" : "caused by: " + cause));
		this.cause = cause;
	}

	/**
	 * 打印堆栈跟踪，如果有原因异常则打印原因的堆栈
	 */
	public final void printStackTrace() {
		if (this.cause == null) {
			super.printStackTrace();
		} else {
			synchronized (System.err) {
				this.cause.printStackTrace();
			}
		}
	}
}
