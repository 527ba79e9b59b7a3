/*
 * Fetches an offline certificate by POSTing a JSON body with the beacon id to a login endpoint,
 * sending the secret in the Authorization header. The work runs on the RxJava IO scheduler, and
 * the result comes back through a Single. Status codes 200 to 206 yield the certificate from the
 * response's "offline_certificate" field. A 401, a 403 or any other code throws a typed exception,
 * which Single.create delivers as an error. The connection is disconnected on every exit path.
 */
package de.telneria.android.st2u.device

import de.telneria.android.st2u.Constants
import de.telneria.android.st2u.OfflineCertificate
import de.telneria.android.st2u.toHexString

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class RemoteCredentialsManager: IRemoteCredentialsManager {
    companion object {
        private const val BASE_URL = "https://api.vendor.example"
        private const val GET_OFFLINE_CERTIFICATE_PATH = "/login/offline_certificate"

        /** System property that points the API elsewhere, such as the vendor API stand-in on this machine */
        const val BASE_URL_PROPERTY = "telneria.api.url"
    }

    override fun fetch(secret: String, beaconId: Int): Single<OfflineCertificate> {
        return Single.create<OfflineCertificate> {
            // A value in the system property replaces the default base URL, and the endpoint path
            // is appended to whichever base is used.
            val url = URL(System.getProperty(BASE_URL_PROPERTY, BASE_URL) + GET_OFFLINE_CERTIFICATE_PATH)
            val connection = prepareConnection(url, secret)
            try {
                sendRequest(beaconId, connection)

                // If the subscriber disposed while the request was being sent, nothing is emitted,
                // but the finally block still disconnects.
                if (it.isDisposed) {
                    return@create
                }
                val statusCode = connection.responseCode
                // The range is 200 through 206 inclusive. For example, 201 is a success, while 207
                // falls through to UnexpectedException.
                if (HttpURLConnection.HTTP_OK <= statusCode && statusCode < 207) {
                    if (it.isDisposed) {
                        return@create
                    }
                    val response = getResponseAsJson(connection)
                    // getString throws a JSONException when the field is missing, and that
                    // exception surfaces as the Single's error.
                    it.onSuccess(OfflineCertificate(response.getString("offline_certificate")))
                } else when (statusCode){
                    HttpURLConnection.HTTP_UNAUTHORIZED
                    -> throw IRemoteCredentialsManager.InvalidApiKeyException()
                    HttpURLConnection.HTTP_FORBIDDEN
                    -> throw IRemoteCredentialsManager.AccessDeniedException()
                    else
                    -> throw IRemoteCredentialsManager.UnexpectedException()
                }
            } finally {
                connection.disconnect()
            }
        }.subscribeOn(Schedulers.io())
    }

    private fun getResponseAsJson(connection: HttpURLConnection): JSONObject {
        val response = BufferedReader(InputStreamReader(connection.inputStream)).readText()
        return JSONObject(response)
    }

    private fun sendRequest(beaconId: Int, connection: HttpURLConnection) {
        val writer = BufferedWriter(OutputStreamWriter(connection.outputStream))
        // The beacon id is sent as a JSON string. For example, 42 becomes {"beacon_id":"42"}.
        val postData = "{\"beacon_id\":\"$beaconId\"}"
        writer.write(postData)
        writer.flush()
        // Closing the stream completes the request body before responseCode is read in fetch.
        connection.outputStream.close()
    }

    /**
     * This only configures the request. The request is sent when sendRequest opens the output
     * stream.
     */
    private fun prepareConnection(url: URL, secret: String) =
        (url.openConnection() as HttpURLConnection)
            .apply {
                doOutput = true
                doInput = true
                requestMethod = "POST"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "KISI-LOGIN $secret")
                // The identifier header carries the SDK version rendered through toHexString.
                setRequestProperty(
                    "X-Kisi-Identifier",
                    "Android_T2U/${Constants.SDK_VERSION.toHexString()}"
                )
            }
}
