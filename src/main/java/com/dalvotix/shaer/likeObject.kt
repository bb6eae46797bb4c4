package com.dalvotix.shaer

import com.dalvotix.shaer.net.DalvotixClient

/** Like een object via de client; retourneert het antwoord van [DalvotixClient.like]. */
suspend fun likeObject(objectUri: String, client: DalvotixClient): String? = client.like(objectUri)
