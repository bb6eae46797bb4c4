package com.dalvotix.shaer

import com.dalvotix.shaer.identity.DataIntegrity
import com.dalvotix.shaer.identity.Ed25519
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer

/** Publiceer een ondertekende identiteitsverklaring bij het endpoint dat de
 *  server opgeeft. De seed wordt alleen voor het signeren gebruikt en daarna
 *  altijd gewist. [onDone] krijgt null bij succes, anders een foutmelding. */
suspend fun linkIdentity(
    server: DalvotixServer,
    token: String?,
    seed: ByteArray,
    model: DalvotixViewModel,
    onDone: (String?) -> Unit,
) {
    var fout: String? = null
    try {
        val client = DalvotixClient(server, token)
        val endpoint = client.identityStatus().endpoint
        if (endpoint == null) {
            fout = "This server doesn't accept identity proofs."
        } else {
            val statement = DataIntegrity.identityStatement(server.actorId, seed)
            val publicKey = Ed25519.publicKey(seed)
            // The statement is checked against the public key derived from the same seed before
            // publishing; on a mismatch nothing is sent.
            if (!DataIntegrity.verify(statement, publicKey)) {
                fout = "Signing failed on this device."
            } else {
                client.publishIdentityProof(statement, endpoint)
            }
        }
    } catch (e: Exception) {
        fout = model.identityError(e)
    } finally {
        // Runs on success, error and exception alike, overwriting the caller's seed array in
        // place.
        seed.fill(0)
    }
    // The reload happens only when no error was recorded.
    if (fout == null) model.loadIdentity() // identiteit opnieuw laden na een geslaagde koppeling
    onDone(fout)
}

/** Trek het bewijs voor [subject] in bij het endpoint van de server. [onDone] krijgt null bij
 *  succes, anders een foutmelding. */
suspend fun runUnlink(
    server: DalvotixServer,
    token: String?,
    subject: String,
    model: DalvotixViewModel,
    onDone: (String?) -> Unit,
) {
    val fout: String? = try {
        val client = DalvotixClient(server, token)
        val endpoint = client.identityStatus().endpoint
        if (endpoint == null) "This server doesn't accept identity proofs."
        else { client.removeIdentityProof(subject, endpoint); null }
    } catch (e: Exception) {
        model.identityError(e)
    }
    if (fout == null) model.loadIdentity()
    onDone(fout)
}
