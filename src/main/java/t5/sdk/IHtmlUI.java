package t5.sdk;

/**
 * Marks the parts of the SDK that present an HTML based user interface:
 * the activities hosting a web display and the web pages shown in them.
 */
interface IHtmlUI {
}
