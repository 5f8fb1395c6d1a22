/*
 * Stand-in for the billing web service and the tracking endpoint (billing and analytics servers, which
 * are not rebuilt). One small HTTP server on 127.0.0.1, at the port of serverURI in
 * src/main/assets/deployment.properties. It serves the web-service paths that the SDK calls and records
 * the tracking posts. It answers UNPAID: AuthenticatePurchase gives ResultID 1 (payment not arrived) until
 * a test's own call, setPaid(true), marks purchases paid. Test-side code; tests and the launcher start it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class BillingServer
{
	public static final int PORT = settingsPort();

	private static HttpServer server;
	private static int purchaseId;
	private static boolean paid;
	private static boolean noBillOption;
	private static boolean stepDisplay;
	private static String authenticateLoadUrl;
	private static final List<String> requests = new ArrayList<String>();
	private static final List<String> trackingPosts = new ArrayList<String>();

	private BillingServer() {}

	private static int settingsPort()
	{
		Properties settings = new Properties();
		try
		{
			InputStream in = new FileInputStream("src/main/assets/deployment.properties");
			try
			{
				settings.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException("deployment.properties can't be read", e);
		}
		return URI.create(settings.getProperty("serverURI")).getPort();
	}

	public static synchronized void start()
	{
		if (server != null)
		{
			return;
		}
		try
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("the billing stand-in can't listen on " + PORT, e);
		}
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				answer(exchange);
			}
		});
		server.start();
	}

	public static synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			server = null;
		}
	}

	/** Unpaid, with bill options, no LoadURL and no step display; the records are cleared. */
	public static synchronized void reset()
	{
		paid = false;
		noBillOption = false;
		stepDisplay = false;
		authenticateLoadUrl = null;
		requests.clear();
		trackingPosts.clear();
	}

	public static synchronized void setPaid(boolean value)
	{
		paid = value;
	}

	public static synchronized void setNoBillOption(boolean value)
	{
		noBillOption = value;
	}

	public static synchronized void setStepDisplay(boolean value)
	{
		stepDisplay = value;
	}

	public static synchronized void setAuthenticateLoadUrl(String url)
	{
		authenticateLoadUrl = url;
	}

	public static synchronized List<String> requests()
	{
		return new ArrayList<String>(requests);
	}

	public static synchronized List<String> trackingPosts()
	{
		return new ArrayList<String>(trackingPosts);
	}

	public static synchronized int lastPurchaseId()
	{
		return purchaseId;
	}

	private static void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getRawPath();
		byte[] body = readAll(exchange.getRequestBody());
		String type = "application/json";
		String text;

		synchronized (BillingServer.class)
		{
			requests.add(path);
			if (path.startsWith("/tracking"))
			{
				trackingPosts.add(new String(body, "UTF-8"));
				text = "";
			}
			else if (path.startsWith("/PurchaseRequestUpdate"))
			{
				text = "{\"PurchaseRequestUpdate\":{\"@ResultID\":1}}";
			}
			else if (path.startsWith("/PurchaseRequest"))
			{
				text = billing(++purchaseId);
			}
			else if (path.startsWith("/AuthenticatePurchase"))
			{
				text = authenticatePurchase();
			}
			else if (path.startsWith("/TierInfoRequest"))
			{
				type = "text/xml";
				text = "<TierInfo ResultID=\"1\">"
						+ "<PricePoint RequestPrice=\"7\" BillingPrice=\"0.99\" Currency=\"USD\"/>"
						+ "<PricePoint RequestPrice=\"8\" BillingPrice=\"1.99\" Currency=\"USD\"/>"
						+ "<PricePoint RequestPrice=\"12\" BillingPrice=\"4.99\" Currency=\"USD\"/>"
						+ "</TierInfo>";
			}
			else if (path.startsWith("/terms"))
			{
				type = "text/html";
				text = "<html><body><h1>Terms and conditions</h1><p>Charges appear on your phone bill.</p></body></html>";
			}
			else
			{
				text = null;
			}
		}

		if (text == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String billing(int id)
	{
		if (noBillOption)
		{
			return "{\"Billing\":{\"@ResultID\":-4,\"@PurchaseID\":" + id + ",\"Display\":{\"@Title\":\"No payment method\","
					+ "\"@DisplayText1\":\"No bill option is available for this line.\",\"Button\":["
					+ button(1, "Execute", "Retry", null) + "," + button(2, "Cancel", "Cancel", null) + "]}}}";
		}
		return "{\"Billing\":{\"@ResultID\":1,\"@PurchaseID\":" + id + ",\"BillOption\":["
				+ billOption(11, "Carrier billing", "Charge it to your phone bill?", button(3, "Cancel", "Cancel", null), 21) + ","
				+ billOption(12, "Prepaid credit", "Pay with your prepaid credit?",
						button(3, "URI", "Terms", "http://127.0.0.1:" + PORT + "/terms"), 22)
				+ "]}}";
	}

	private static String billOption(int billOptionId, String title, String text, String thirdButton, int isid)
	{
		String step = "{\"@Method\":\"APIRequestTimer\",\"@Function\":\"AuthenticatePurchase\",\"@DisplayText\":\"Waiting for the payment\"";
		if (stepDisplay)
		{
			step += ",\"Display\":{\"@Title\":\"Confirm payment\",\"@DisplayText1\":\"Send the payment request?\",\"Button\":["
					+ button(1, "ContinueButton", "Continue", null) + "," + button(2, "Cancel", "Cancel", null) + "]}";
		}
		step += "}";
		return "{\"@BillOptionID\":" + billOptionId + ",\"Display\":{\"@AutoExecute\":false,\"@Title\":\"" + title
				+ "\",\"@DisplayText1\":\"" + text + "\",\"@BannerImageID\":0,\"Button\":["
				+ button(1, "Execute", "Buy", null) + "," + button(2, "BillOption", "Other option", null) + ","
				+ thirdButton + "]},\"InstructionSet\":{\"@ISID\":" + isid + ",\"InstructionSetStep\":[" + step + "]}}";
	}

	private static String button(int id, String type, String text, String href)
	{
		return "{\"@ID\":" + id + ",\"@Type\":\"" + type + "\",\"@Text\":\"" + text + "\""
				+ (href != null ? ",\"@Href\":\"" + href + "\"" : "") + "}";
	}

	private static String authenticatePurchase()
	{
		if (!paid)
		{
			return "{\"AuthenticatePurchase\":{\"@ResultID\":1,\"@GoodUser\":true}}";
		}
		return "{\"AuthenticatePurchase\":{\"@ResultID\":2,\"@GoodUser\":true,\"Display\":{\"@AutoExecute\":false,"
				+ "\"@Title\":\"Purchase complete\",\"@DisplayText1\":\"Your item is unlocked.\","
				+ (authenticateLoadUrl != null ? "\"@LoadURL\":\"" + authenticateLoadUrl + "\"," : "")
				+ "\"Button\":[" + button(1, "Execute", "OK", null) + "]}}}";
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0)
		{
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}
}
