package unnamed;

/**
 * 元素处理器接口
 */
public interface ElementHandler {
	
	/**
	 * 处理与元素关联的字符串
	 * 
	 * @param element 相关元素
	 * @param value 字符串参数
	 */
	void handle(Element element, String value);
}
