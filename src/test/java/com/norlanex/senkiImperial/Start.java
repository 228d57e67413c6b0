/*
 * Runs the game from the command line: it launches, then performs each call given in -Dcalls,
 * printing after each the messages logged since the last print. A call is matched by name and
 * argument count, and its words are converted to the parameter types. After each call, work on the
 * main thread is settled and any open purchase screen is answered before the return value is
 * printed.
 */
package com.norlanex.senkiImperial;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The start, doing Unity's part and no more: launches WebMediatorActivity as Android does (with a
 * VIEW intent for -Dlink=...), calls its public methods by name as AndroidJavaObject.Call does,
 * -Dcalls='Method arg arg; Method', and prints what each returned and what the game reported.
 * -Dstore=none starts it on a device without a billing service.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final String[] TAGS = {"Unity", "GoogleAnalytics", "AdWords"};
	/**
	 * How many lines of each tag were already printed, indexed like TAGS.
	 */
	private final int[] seen = new int[TAGS.length];

	@Test
	public void start() throws Exception {
		String link = System.getProperty("link");
		Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		WebMediatorActivity activity = Device.launch(intent, !"none".equals(System.getProperty("store"))).get();
		printReports();
		// For -Dcalls='requestBilling gem100; GetRegistrationID' this gives two calls. The empty
		// default and blank entries, as in 'A; ;B', give an empty first word and are skipped.
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] words = call.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			Method method = find(words[0], words.length - 1);
			Object[] args = new Object[words.length - 1];
			for (int i = 0; i < args.length; i++) {
				Class<?> type = method.getParameterTypes()[i];
				// Only int, boolean and String parameters are converted; SetDialogAlertOption true
				// passes Boolean.TRUE, and a non-number for an int parameter throws
				// NumberFormatException.
				args[i] = type == int.class ? Integer.valueOf(words[i + 1])
						: type == boolean.class ? Boolean.valueOf(words[i + 1]) : words[i + 1];
			}
			Object result = method.invoke(activity, args);
			Device.settle();
			// Answers a purchase screen this call opened; Device skips a request it has already
			// answered.
			Device.answerPurchaseScreen(activity);
			System.out.println(call.trim() + (method.getReturnType() == void.class ? "" : " -> " + result));
			printReports();
		}
	}

	/**
	 * Takes the first public method, inherited ones included, with that name and number of
	 * parameters.
	 */
	private static Method find(String name, int argumentCount) {
		for (Method method : WebMediatorActivity.class.getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == argumentCount) {
				return method;
			}
		}
		throw new IllegalArgumentException("WebMediatorActivity has no public " + name + " with " + argumentCount + " arguments");
	}

	private void printReports() {
		for (int t = 0; t < TAGS.length; t++) {
			List<String> lines = Device.logged(TAGS[t]);
			// Continues from seen[t], so each line is printed once.
			for (; seen[t] < lines.size(); seen[t]++) {
				System.out.println("  " + TAGS[t] + ": " + lines.get(seen[t]));
			}
		}
	}
}
