/*
 * Sends push-notification requests for a few events: each public method builds a small JSON body
 * with the stored idToken and the event details, gets a call from MyUtil.runInBackground and
 * enqueues it. Because of the enqueue, each method returns at once and the result arrives later on
 * an OkHttp callback. One lazily created instance holds the preferences node, the shared client
 * and the once-only flag. Failures are only printed, or ignored for new bordereaux.
 */
package com.raldatia.chifamobileserver;

import java.io.IOException;
import java.util.prefs.Preferences;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class PushNotifications {

	/**
	 * Created on the first getInstance call and reused after that, so the flag below lasts for the
	 * whole process.
	 */
	private static PushNotifications instance = null;
	private Preferences preferences = Preferences.userRoot().node("chifamobilepref"); // emplacement de la cle
	/**
	 * One client is shared by every send, so all requests reuse its connection pool and
	 * dispatcher.
	 */
	OkHttpClient client = new OkHttpClient();
	/**
	 * Starts true and is cleared by the first call to sendMobileNotificationOnce.
	 */
	private boolean sendMobileNotification = true;

	private PushNotifications() {
	}

	public static PushNotifications getInstance() {
		if (null == instance)
			instance = new PushNotifications();
		return instance;
	}

	public void sendNewBordPushNotification(String num, String centre) {
		// If no idToken key is stored, the fallback text itself is sent as the token.
		String idToken = preferences.get("idToken", "idToken was not found.");

		String formattedNum = formatBordereauNumber(num);
		String json = String.format("{\"idToken\": \"%s\",\"num\": \"%s\",\"centre\": \"%s\"}", idToken,formattedNum, centre);

		Call call = MyUtil.runInBackground(client,"https://push-functions.example/sendNewBordPushNotification",json,30);
		// The response is closed on success so its connection returns to the pool; failures are
		// ignored.
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				// Error
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Success
				response.close();
			}
		});

	}

	// Left-pads purely numeric bordereau numbers with zeros to 6 digits
	private String formatBordereauNumber(String num) {
		// A null number is sent as an empty string.
		if (num == null)
			return "";
		String trimmed = num.trim();
		// Non-numeric values such as "B12" are sent trimmed but not padded.
		if (!trimmed.matches("\\d+"))
			return trimmed;
		if (trimmed.length() >= 6)
			return trimmed;
		// For example, "42" is padded by %6s to "    42", and replacing the spaces gives "000042".
		return String.format("%6s", trimmed).replace(' ', '0');
	}

	public void sendMobileNotificationOnce() {
		// The flag is cleared before the request is built, so a failed send is not retried on a
		// later call.
		if(!sendMobileNotification)
			return;
		else
			sendMobileNotification=false;
		
		String idToken = preferences.get("idToken", "idToken was not found.");

		String json = String.format("{\"idToken\": \"%s\"}",idToken);

		Call call = MyUtil.runInBackground(client,"https://push-functions.example/sendPcIsOnPushNotification", json, 30);

		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				// Error
				System.out.println("sendMobileNotificationOnce: "+e.getMessage());
			}

			@Override
			public void onResponse(Call call, okhttp3.Response response) throws IOException {
				// string() reads the whole body into memory and closes it.
				System.out.println("sendMobileNotificationOnce: "+response.body().string());
				// Success
			}
		});
	}

	public void sendFacturePsycoPassed(String typePsyco,String factureNumber) {
		String idToken = preferences.get("idToken", "idToken was not found.");

		String json = String.format("{\"idToken\": \"%s\",\"typePsyco\": \"%s\",\"factureNumber\": \"%s\"}",idToken,typePsyco,factureNumber);

		Call call = MyUtil.runInBackground(client,"https://push-functions.example/sendFacturePsychoPassedPushNotification", json, 30);

		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				System.out.println("sendFacturePsycoPassed: "+e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				System.out.println("sendFacturePsycoPassed: "+response.body().string());
				// Success
			}
		});
	}

	public void sendFactureMoreThanTenMedications(String factureNumber, int distinctMedicationCount, String centreLabel) {
		// Null or blank facture numbers send nothing.
		if(factureNumber == null || factureNumber.trim().isEmpty())
			return;

		String idToken = preferences.get("idToken", "idToken was not found.");
		String normalizedFactureNumber = factureNumber.trim();
		String normalizedCentreLabel = centreLabel == null ? "" : centreLabel.trim();

		// medicationCount is written with %d as an unquoted JSON number, while the other fields
		// are quoted strings.
		String json = String.format("{\"idToken\": \"%s\",\"factureNumber\": \"%s\",\"centreLabel\": \"%s\",\"medicationCount\": %d}",
				idToken, normalizedFactureNumber, normalizedCentreLabel, distinctMedicationCount);

		Call call = MyUtil.runInBackground(client,
				"https://push-functions.example/sendFactureMoreThanTenMedicationsPushNotification",
				json, 30);

		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				System.out.println("sendFactureMoreThanTenMedications: "+e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				System.out.println("sendFactureMoreThanTenMedications: "+response.body().string());
			}
		});
	}

}
