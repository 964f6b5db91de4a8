package network

import android.net.Uri
import app.network.ApiClient
import java.net.URI

/** A relative [uri] resolved against the first API host; an absolute one comes back unchanged. */
fun resolve(uri: Uri): Uri =
    Uri.parse(URI("https://${ApiClient.fallbackHosts[0]}/").resolve(uri.toString()).toString())
