/*
 * Parses an XML string once, at construction, into a tree of HashMaps that callers read by
 * element-name paths. xml2Map records the root element's name and hands each element child of the
 * root to processElement, which recurses. An element with element children becomes a nested map,
 * and any other element becomes its direct text, with a blank text stored as null. Repeated
 * sibling names are collected into a list. Each element's attributes sit under the key "@" plus
 * its name, in step with the value. get, getList, path and pathList walk this tree from the root's
 * children downward.
 */
package com.dravodex.tool;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 
 * 纯原生，不依赖xpath<br/>
 * Tools xml解析 没有xpath 通用实现
 * 
 */
public class XmlParser {

	private String xml; // xml

	private String rootName; // 根节点 名称

	/**
	 * Keys are element names with any prefix removed, and "@"-prefixed keys hold attribute maps.
	 * The root element's own text and attributes are not stored.
	 */
	private Map<String, Object> root; // xml 树

	public XmlParser(String xml) throws Exception {
		this.xml = xml;
		root = xml2Map(this.xml);
	}

	public void put(String name, Map<String, Object> map) {
		// Replaces or adds one top-level entry under its prefix-free name, and leaves any "@"
		// attribute entry unchanged.
		root.put(getShortName(name), map);
	}

	/**
	 * @return 根节点 名称
	 */
	public String getRootName() {

		return rootName;
	}

	/**
	 * @param keys
	 * @return 读取 节点 内容
	 */
	public Object get(String... keys) {
		// With no keys the loop never runs, so the result is null.
		Object o = null;
		if (root == null) {
			return null;
		}
		Map<String, Object> m = root;
		for (int i = 0; i < keys.length; i++) {
			o = m.get(keys[i]);
			if (o == null) {
				break;
			}
			if (o instanceof Map) {
				m = (Map) o;
			} else {
				// A non-map value part-way along the path ends the walk with null. For example,
				// get("a","b") returns null when "a" is a repeated element stored as a list.
				if (i != keys.length - 1) {
					o = null;
					break;
				}
			}
		}
		// Only a final String is trimmed, because blank() stores the untrimmed text.
		if (o != null && o instanceof String) {
			return ((String) o).trim();
		}
		return o;
	}

	/**
	 * @param keys
	 * @return 读取 节点 内容 可能为 List
	 */
	public List<Object> getList(String... keys) {
		List<Object> list = new ArrayList<Object>();
		Object o = null;
		if (root == null) {
			return null;
		}
		Map<String, Object> m = root;
		for (int i = 0; i < keys.length; i++) {
			o = m.get(keys[i]);
			if (o == null) {
				break;
			}
			if (o instanceof Map) {
				m = (Map) o;
			} else {
				if (i != keys.length - 1) {
					o = null;
					break;
				}
			}
		}
		// A missing path gives an empty list instead of null. A list value is copied element by
		// element without trimming, and a single value is wrapped, so a caller can loop over one
		// or many matches alike.
		if (o != null) {
			if (o instanceof String) {
				o = ((String) o).trim();
			}
			if (o instanceof List) {
				list.addAll((List) o);
			} else {
				list.add(o);
			}
		}
		return list;
	}

	/**
	 * 根据以点号分隔的路径选择子节点，从根节点的子节点开始
	 * 
	 * @param paths
	 * @return
	 */
	public Object path(String paths) {
		if (paths == null)
			return null;
		// "a.b.c" is split into get("a","b","c") after surrounding whitespace is removed.
		return get(paths.trim().split("\\."));
	}

	/**
	 * 根据以点号分隔的路径选择子节点，从根节点的子节点开始
	 * 
	 * @param paths
	 * @return
	 */
	public List<Object> pathList(String paths) {
		if (paths == null)
			return null;
		return getList(paths.trim().split("\\."));
	}

	/**
	 * @param xml
	 * @return Map xml 内容转 为Map
	 * @throws Exception
	 */
	public Map<String, Object> xml2Map(String xml) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false); // 不使用命名空间
		factory.setValidating(false); // 不进行DTD验证
		// 禁止加载外部实体和外部DTD
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// setFeature throws ParserConfigurationException when the parser does not support a
		// feature, and that exception propagates out of the constructor.
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource(new StringReader(xml));
		Document document = builder.parse(is);
		Element rootElement = document.getDocumentElement();

		// Stored as a side effect, so getRootName reflects whichever document this method parsed
		// last.
		rootName = rootElement.getNodeName();

		// 递归处理子节点
		NodeList children = rootElement.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element childElement = (Element) node;
				processElement(childElement, map);
			}
		}

		return map;
	}

	@SuppressWarnings("unchecked")
	private void processElement(Element element, Map<String, Object> parentMap) {
		String elementName = element.getNodeName();
		NodeList children = element.getChildNodes();
		boolean hasElementChildren = false;

		// 检查是否有子元素
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				hasElementChildren = true;
				break;
			}
		}

		if (!hasElementChildren) {
			// 叶子节点，直接添加文本内容
			String textContent = getElementText(element);
			// Reached both for an empty element and for a text-only element. An empty element ends
			// up stored as null by blank().
			handleValue(parentMap, elementName, textContent, element);
		} else {
			// 有子元素的节点，递归处理
			Map<String, Object> childMap = new HashMap<String, Object>();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					processElement((Element) child, childMap);
				}
			}

			if (childMap.isEmpty()) {
				// 子Map为空时按文本处理
				String textContent = getElementText(element);
				handleValue(parentMap, elementName, textContent, element);
			} else {
				// 将childMap（对象节点）添加到父Map
				handleMap(parentMap, elementName, childMap, element);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void handleValue(Map<String, Object> map, String key, Object value,
			Element element) {
		Object existingValue = map.get(getShortName(key));

		// Checked with containsKey rather than by null because a blank first occurrence is stored
		// as null. For example, <a/><a>1</a> gives "a" the value [null, "1"].
		if (!map.containsKey(getShortName(key))) {
			// 首次添加键值
			map.put(getShortName(key), blank(value));
			// Attribute entries mirror the value entries, so the attributes of the second <a> are
			// at index 1 of the "@a" list.
			map.put("@" + getShortName(key), parseAttributes(element));
		} else if (existingValue instanceof List) {
			// 直接向现有列表添加值
			((List<Object>) existingValue).add(blank(value));
			Object existingAttrs = map.get("@" + getShortName(key));
			if (existingAttrs instanceof List) {
				((List<Object>) existingAttrs).add(parseAttributes(element));
			}
		} else {
			// 将单个值转换为列表
			List<Object> valueList = new ArrayList<Object>();
			valueList.add(existingValue);
			valueList.add(blank(value));
			map.put(getShortName(key), valueList);

			List<Object> attrList = new ArrayList<Object>();
			attrList.add(map.get("@" + getShortName(key)));
			attrList.add(parseAttributes(element));
			map.put("@" + getShortName(key), attrList);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleMap(Map<String, Object> map, String key,
			Map<String, Object> value, Element element) {
		// Unlike handleValue, a key that is present but holds null counts as absent here.
		Object existingValue = map.get(getShortName(key));

		if (existingValue == null) {
			// 首次添加子对象
			map.put(getShortName(key), value);
			map.put("@" + getShortName(key), parseAttributes(element));
		} else if (existingValue instanceof List) {
			// 向现有列表添加元素
			((List<Object>) existingValue).add(value);
			Object existingAttrs = map.get("@" + getShortName(key));
			if (existingAttrs instanceof List) {
				((List<Object>) existingAttrs).add(parseAttributes(element));
			}
		} else {
			// 将单个对象转换为列表
			List<Object> valueList = new ArrayList<Object>();
			valueList.add(existingValue);
			valueList.add(value);
			map.put(getShortName(key), valueList);

			List<Object> attrList = new ArrayList<Object>();
			attrList.add(map.get("@" + getShortName(key)));
			attrList.add(parseAttributes(element));
			map.put("@" + getShortName(key), attrList);
		}
	}

	/**
	 * 解析节点属性
	 * 
	 * @param element 元素
	 * @return 属性Map
	 */
	public static Map<String, String> parseAttributes(Element element) {
		Map<String, String> atts = new HashMap<String, String>();
		if (element.hasAttributes()) {
			for (int i = 0; i < element.getAttributes().getLength(); i++) {
				Attr attr = (Attr) element.getAttributes().item(i);
				// Because parsing is not namespace-aware, attribute names keep any prefix they
				// were written with.
				atts.put(attr.getName(), attr.getValue());
			}
		}
		return atts;
	}

	/**
	 * 获取元素的文本内容（忽略子元素）
	 */
	private String getElementText(Element element) {
		StringBuilder text = new StringBuilder();
		NodeList childNodes = element.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			// Text and CDATA sections are collected. Comments and the text of nested elements are
			// ignored.
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(node.getNodeValue());
			}
		}

		return text.toString();
	}

	/**
	 * @return xml tree
	 */
	public Map<String, Object> getRoot() {

		return root;
	}

	private static Object blank(Object value) {
		// Whitespace-only text becomes null, and other text is returned untrimmed.
		return (value == null || value.toString().trim().equals("")) ? null
				: value;
	}

	/**
	 * @param list
	 * @param conjunction
	 * @return 用连接符拼接各项（各项去除首尾空白）
	 */
	protected static String join(List<String> list, String conjunction) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String item : list) {
			if (first) {
				first = false;
			} else {
				sb.append(conjunction);
			}
			// Each item is trimmed, with the conjunction placed only between items. For example,
			// ["a ", " b"] joined with "," gives "a,b", and an empty list gives "".
			sb.append(item.trim());
		}
		return sb.toString();
	}

	private String getShortName(String nodeName) {
		// The pattern is greedy, so everything up to the last colon is removed. For example,
		// "soap:Body" becomes "Body" and "x:y:z" becomes "z".
		return nodeName.replaceFirst("^.*:", "");
	}
}
