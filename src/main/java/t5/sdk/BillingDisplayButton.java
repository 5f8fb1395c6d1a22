/*
 * Holds one button of a server display, filled by Display from its Button JSON; DialogBase shows
 * only the first button's text.
 */
package t5.sdk;

/**
 * One button of a billing display: its type tells the dialogs what a click does
 * (Execute, Cancel, BillOption, URI, ContinueButton).
 */
final class BillingDisplayButton {
	int id;
	String type;
	String text;
	String href;
	int order;

	BillingDisplayButton(int id, String type, String text, String href, int order) {
		this.id = id;
		this.type = type;
		this.text = text;
		this.href = href;
		this.order = order;
	}
}
