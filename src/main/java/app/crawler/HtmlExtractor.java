/*
 * Pulls HTML, text or attribute values out of a jsoup document using CSS selectors. The document
 * is fixed at construction, while select() stores a matched element list that later calls share.
 * extract searches either the whole document or inside one of those stored elements, so select
 * must run before size() or before extract with insideSelected set. A selector ending in the
 * ncx-text pseudo-step returns one raw text node instead of formatted content.
 */
package app.crawler;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * HTML数据抽取
 *
 */
public class HtmlExtractor implements HtmlParser {
    private Document document;
    private Elements elements;
    private boolean selected = false;

    /**
     * For example, "div.a > ncx-text:nth-of-type(2)" yields the selector "div.a" and text node
     * index 1. Without the nth part, only the selector is taken and normal formatting applies.
     */
    private String selectorPattern = "(.*) > ncx-text(:nth-of-type\\((\\d+)\\))?";
    private Pattern pattern = Pattern.compile(selectorPattern);


    public HtmlExtractor(String html) {
        document = Jsoup.parse(html);
    }

    public HtmlExtractor(Document document) {
        this.document = document;
    }


    /**
     * 根据选择器采集内容
     *
     * @param selector 选择器
     * @param dataFormat 数据格式
     * @param attr 属性名称
     * @param insideSelected 是否在选择器范围内采集
     * @param selectedIndex 被选择的元素索引，若存在多个元素，则第一个元素为0，依此类推
     */
    @Override
    public String extract(String selector, String dataFormat, String attr, boolean insideSelected, int selectedIndex) {
        String data = "";

        String selectorValue = selector;
        // A value of -1 means no text-node index. The 1-based nth-of-type number is converted to
        // 0-based below.
        Integer index = -1;

        Matcher matcher = pattern.matcher(selector);
        if(matcher.find()) {
            selectorValue = matcher.group(1);

            String findValue = matcher.group(3);
            if (findValue != null) {
                index = Integer.valueOf(findValue);
                index = index - 1;
            }
        }

        Element element = null;
        if (insideSelected) {
            // An empty remaining selector means the selected element itself is used. A
            // selectedIndex outside the stored list throws.
            if ("".equals(selectorValue.trim())) {
                element = elements.get(selectedIndex);
            } else {
                element = elements.get(selectedIndex).select(selectorValue).first();
            }
        } else {
            element = document.select(selectorValue).first();
        }

        // The method returns null when no element matches. It returns an empty string when the
        // element exists but the wanted text node is missing or blank.
        if (element == null) {
            return null;
        }

        if(index!=-1){
            if(element.hasText()) {
                // textNodes covers only the element's direct child text nodes, so text nested in
                // child tags is not counted by the index.
                List<TextNode> textNodes = element.textNodes();
                if (textNodes.size() > index) {
                    TextNode node = textNodes.get(index);
                    if(node!=null && !node.isBlank()) {
                        data = node.text();
                    }
                }
            }
        }else {
            // A missing dataFormat, or "innerHTML", gives inner HTML. An unknown format gives the
            // named attribute, or inner HTML when no attr is given.
            if (dataFormat == null || "".equals(dataFormat) || "innerHTML".equals(dataFormat)) {
                data = element.html();
            } else if ("outerHTML".equals(dataFormat)) {
                data = element.outerHtml();
            } else if("innerTEXT".equals(dataFormat)){
                data = element.text();
            } else if (attr == null || "".equals(attr)) {
                data = element.html();
            } else {
                // jsoup returns an empty string when the attribute is absent.
                data = element.attr(attr);
            }
        }

        return data;
    }


    /**
     * 根据选择器查找元素
     */
    @Override
    public void select(String selector) {
        elements = document.select(selector);
        // The selected flag becomes true even when nothing matched, so size() can return 0
        // afterward.
        selected = true;
    }

    /**
     * 元素数量
     */
    @Override
    public int size() {
        return elements.size();
    }


    @Override
    public boolean isSelected() {
        return selected;
    }
}
