/*
 * Loads the SDK's user-facing strings for the current or an overridden locale from an XML asset
 * into a static map, which the many getters then read by key. load must run before any getter,
 * because the map stays null until then. During parsing, a SAX handler tracks whether the current
 * locale block matches, then which key the current entry has. It copies an entry's text into the
 * map only when both hold and the key is on a fixed list. setOverrideLocale changes the result
 * only if it is called before load, since the override is read when the handler is built.
 */
package t5.sdk;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static holder of localized UI strings; every getter returns null for a key that no matching
 * locale block in the asset supplied.
 */
final class UIText {
    private static final String emptyKey = "";
    private static final String closeKey = "close";
    private static final String buyKey = "buy";
    private static final String retryKey = "retry";
    private static final String cancelKey = "cancel";
    private static final String continueButtonKey = "continue_button";
    private static final String connectionErrorTitleKey = "connection_error_title";
    private static final String connectionErrorMessageKey = "connection_error_message";
    private static final String connectionErrorRetryKey = "connection_error_retry";
    private static final String noBillOptionKey = "no_bill_option";
    private static final String unableToProcessBillingKey = "unable_to_process_billing";
    private static final String purchaseSuccessKey = "purchase_success";
    private static final String purchaseFailureKey = "purchase_failure";
    private static final String pendingPaymentKey = "pending_payment";
    private static final String connectingToBillingServerKey = "connecting_to_billing_server";
    private static final String billingOptionsDescriptionKey = "billing_options_description";
    private static final String termsAndConditionsKey = "terms_and_conditions";
    private static final String loadingKey = "loading";
    private static final String processingPaymentKey = "processing_payment";
    private static final String smsSentKey = "sms_sent";
    private static final String smsNotSentKey = "sms_not_sent";
    private static final String stillProcessingKey = "still_processing";
    private static final String backToGameKey = "back_to_game";
    private static final String waitMoreKey = "wait_more";
    private static final String previousTransactionStillProcessingKey = "previous_transaction_still_processing";
    private static final String billingFailedContinueKey = "billing_failed_continue";
    private static final String nextBillOptionKey = "next_bill_option";
    private static final String unexpectedErrorKey = "unexpected_error";
    private static final String authenticatePurchaseErrorKey = "authenticate_purchase_error";

    private static final String tag = UIText.class.getSimpleName();
    /**
     * Replaced by a new map on every load call; until the first call, any getter throws
     * NullPointerException.
     */
    private static HashMap<String, String> texts;
    /**
     * Read only when a StringsXMLLoader is constructed, and lowercased in place there.
     */
    private static String overrideLocale = null;

    static String cancelText() {
        return texts.get(cancelKey);
    }

    static String planBillsNextMonthText() {
        return texts.get(nextBillOptionKey);
    }

    static String processingPaymentText() {
        return texts.get(processingPaymentKey);
    }

    static String stillProcessingText() {
        return texts.get(stillProcessingKey);
    }

    static String waitMoreText() {
        return texts.get(waitMoreKey);
    }
    
    static String connectionErrorMessageText() {
        return texts.get(connectionErrorMessageKey);
    }

    static String connectionErrorTitleText() {
        return texts.get(connectionErrorTitleKey);
    }

    static String continueButtonText() {
        return texts.get(continueButtonKey);
    }

    static String emptyText() {
        return texts.get(emptyKey);
    }

    static String buyText() {
        return texts.get(buyKey);
    }

    static String loadingText() {
        return texts.get(loadingKey);
    }

    static String backToGameText() {
        return texts.get(backToGameKey);
    }

    static String retryText() {
        return texts.get(retryKey);
    }

    static String connectionErrorRetryText() {
        return texts.get(connectionErrorRetryKey);
    }

    static String previousTransactionStillProcessingText() {
        return texts.get(previousTransactionStillProcessingKey);
    }

    static String billingOptionsDescriptionText() {
        return texts.get(billingOptionsDescriptionKey);
    }

    static String billingFailedContinueText() {
        return texts.get(billingFailedContinueKey);
    }

    /**
     * Takes effect on the next load only; a null or empty value makes the loader fall back to the
     * device default locale.
     */
    static void setOverrideLocale(String locale) {
        overrideLocale = locale;
    }

    static String closeText() {
        return texts.get(closeKey);
    }

    static String purchaseFailureText() {
        return texts.get(purchaseFailureKey);
    }

    static String pendingPaymentText() {
        return texts.get(pendingPaymentKey);
    }

    static String connectingToBillingServerText() {
        return texts.get(connectingToBillingServerKey);
    }

    static String purchaseSuccessText() {
        return texts.get(purchaseSuccessKey);
    }

    static String unableToProcessBillingText() {
        return texts.get(unableToProcessBillingKey);
    }

    static String smsSentText() {
        return texts.get(smsSentKey);
    }

    static String smsNotSentText() {
        return texts.get(smsNotSentKey);
    }

    static String unexpectedErrorText() {
        return texts.get(unexpectedErrorKey);
    }

    static String authenticatePurchaseErrorText() {
        return texts.get(authenticatePurchaseErrorKey);
    }

    static String noBillOptionText() {
        return texts.get(noBillOptionKey);
    }

    /**
     * SAX content handler that fills the outer texts map, so it only works as part of a load call.
     */
    private static final class StringsXMLLoader extends DefaultHandler {
        private boolean inElement = false;
        private StringBuilder textBuffer;
        final String language;
        final String locale;
        ArrayList<String> knownKeys;
        /**
         * Both static fields are shared by every loader instance, so a key or match flag left over
         * from one parse carries into the next until an element overwrites it.
         */
        private static String currentKey;
        private static boolean matchesLocale = false;

        @Override
        public void characters(char ch[], int start, int length)
                throws SAXException {
            // SAX may deliver one text node in several chunks, so the chunks are appended rather
            // than assigned.
            super.characters(ch, start, length);
            if (inElement)
                textBuffer.append(new String(ch, start, length));
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
            inElement = true;
            // Each start tag begins a fresh buffer, so endElement sees only the text gathered
            // since the most recent start tag.
            textBuffer = new StringBuilder();

            try {
                // An element of the first decoded name opens a locale block. It matches if an
                // attribute contains a decoded marker; failing that, it matches if the attribute
                // contains the full locale string, or if another attribute contains just the
                // language.
                if (localName.equalsIgnoreCase(TierInfoRequestResultCodes.decodeText(""))) {
                    String lang = attributes.getValue(QueuedPurchaseRequestUpdate.decodeString("")).toLowerCase();
                    if (lang.contains(TierInfoRequestResultCodes.decodeText("")))
                        matchesLocale = true;
                    else {
                        lang = attributes.getValue(QueuedPurchaseRequestUpdate.decodeString("")).toLowerCase();
                        // With the device locale language "fr" and country "CA", locale is "fr",
                        // then a separator, then "ca". A block whose attribute lacks that full
                        // string can still match through the "fr" language check that follows.
                        matchesLocale = lang.contains(locale);
                        if (!matchesLocale)
                            matchesLocale = attributes.getValue(TierInfoRequestResultCodes.decodeText("")).toLowerCase().contains(language);
                    }
                } else if (localName.equalsIgnoreCase(QueuedPurchaseRequestUpdate.decodeString("")) && matchesLocale) {
                    // Inside a matching block, an entry element takes its key from an attribute.
                    // Any other element clears the key, so stray text is never stored.
                    currentKey = attributes.getValue(TierInfoRequestResultCodes.decodeText(""));
                } else {
                    currentKey = null;
                }

            } catch (Exception e) {
                // A missing attribute makes getValue return null and toLowerCase throw, landing
                // here. Entries are then skipped until a later locale-block element sets the match
                // flag again.
                currentKey = null;
                matchesLocale = false;
            }
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);
            // Clearing the flag stops character data that follows a closing tag from being
            // appended to the buffer.
            inElement = false;

            // Storing happens only when the block matches, a key is set and the element name is
            // not blank. A later matching entry with the same key overwrites an earlier one, so
            // the last matching block wins.
            if (matchesLocale && currentKey != null && !StringHelper.isBlank(localName))
                if (knownKeys.contains(currentKey)) {
                    texts.put(currentKey, textBuffer.toString());
                }
        }

        StringsXMLLoader(Context context) {
            // An override is split on a decoded separator; its first piece is the language, and
            // the whole lowercased override is the locale.
            if (overrideLocale != null && overrideLocale.length() > 0) {
                overrideLocale = overrideLocale.toLowerCase();
                String [] variations = overrideLocale.split(QueuedPurchaseRequestUpdate.decodeString(""));
                language = variations[0];
                locale = overrideLocale;
            } else {
                Locale defaultLocale = Locale.getDefault();

                language = defaultLocale.getLanguage().toLowerCase();
                // Locale is built as language, separator and country, all lowercase; with an empty
                // country, it ends with the separator.
                locale = language + TierInfoRequestResultCodes.decodeText("") + defaultLocale.getCountry().toLowerCase();
            }

            // Whitelist of the keys that may be stored; a key that the asset supplies but that is
            // not listed here is ignored.
            knownKeys = new ArrayList<String>(Arrays.asList(emptyKey, closeKey, buyKey, retryKey, cancelKey, connectionErrorTitleKey,
                    connectionErrorMessageKey, connectionErrorRetryKey, noBillOptionKey, unableToProcessBillingKey, purchaseSuccessKey,
                    purchaseFailureKey, pendingPaymentKey, connectingToBillingServerKey, billingOptionsDescriptionKey, termsAndConditionsKey,
                    loadingKey, processingPaymentKey, smsSentKey, smsNotSentKey, stillProcessingKey, backToGameKey, waitMoreKey,
                    previousTransactionStillProcessingKey, billingFailedContinueKey, nextBillOptionKey, unexpectedErrorKey,
                    authenticatePurchaseErrorKey));
        }
    }

    /**
     * Rebuilds the map from the asset named by Deployment.UIDialogueText. Any failure is logged,
     * not thrown, leaving the map empty or partly filled, so getters may return null. The stream
     * is closed in finally, and errors from closing are ignored.
     */
    public static void load(Context context) {
        // The map is replaced before parsing, so a reload discards the previous texts even if the
        // new parse fails.
        texts = new HashMap<String, String>();

        InputStream input = null;

        try {
            AssetManager am = context.getAssets();
            input = am.open(Deployment.UIDialogueText);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            StringsXMLLoader strings_loader = new StringsXMLLoader(context);
            xr.setContentHandler(strings_loader);
            xr.parse(new InputSource(input));
        } catch (Exception ex) {
            LogHelper.logError(tag, JavaScriptInterface.xorString(""), ex);
        } finally {
            try {
                if(input != null)
                    input.close();
            } catch (Exception ex1) {
                // Nothing
            }
        }
    }

    public static String getTermsAndConditionsText() {
        return texts.get(termsAndConditionsKey);
    }
}
