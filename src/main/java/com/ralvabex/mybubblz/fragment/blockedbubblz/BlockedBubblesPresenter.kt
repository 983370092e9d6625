/*
 * Presenter that loads the signed-in user's blocked bubbles from the REST API and lets the view
 * unblock one, turning each response into view calls. setContext must run before viewIsReady.
 * viewIsReady reads the stored user JSON from the default shared preferences, builds the REST
 * interface and starts the load. Both requests send a JSON body built from string resources, with
 * the user's access token and client id, run on the IO scheduler and deliver results on the main
 * thread. All subscriptions go into one CompositeSubscription that destroy clears.
 */
package com.ralvabex.mybubblz.fragment.blockedbubblz

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import com.google.gson.Gson
import com.ralvabex.mybubblz.R
import com.ralvabex.mybubblz.models.BlockedBubble
import com.ralvabex.mybubblz.models.Edge
import com.ralvabex.mybubblz.models.User
import com.ralvabex.mybubblz.models.feed.BlockedBubblesResponse
import com.ralvabex.mybubblz.models.feed.HideBubbleResponse
import com.ralvabex.mybubblz.network.RestClient
import com.ralvabex.mybubblz.network.RestInterface

import java.net.ConnectException
import java.net.SocketTimeoutException

import okhttp3.RequestBody

import retrofit2.Response

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class BlockedBubblesPresenter(private val mView: BlockedBubblesContract.View) : BlockedBubblesContract.Presenter{

    /**
     * Holds every request subscription so that destroy can unsubscribe them all at once.
     */
    private val compositeSubscription = CompositeSubscription()
    /**
     * These lateinit fields are set only in setContext and viewIsReady, so calling
     * loadBlockedBubbles or unlockBubble before both have run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var client: RestInterface
    private lateinit var pref: SharedPreferences
    private lateinit var user: User
    private lateinit var context: Context

    override fun viewIsReady() {
        mView.showProgressBar(true)

        pref = PreferenceManager.getDefaultSharedPreferences(context)
        val restApi = RestClient()
        //obtain REST request interface
        client = restApi.apiService
        var gson = Gson()
        // Expects a user object saved as JSON under the "user" key; its token and client id
        // authenticate every later request.
        user = gson.fromJson(pref.getString("user", null), User::class.java)

        loadBlockedBubbles()
    }

    override fun setContext(context: Context) {
        this.context = context
    }

    private fun loadBlockedBubbles() {
        // String.format is called with no arguments, so the resource text itself is sent as the
        // request body.
        val query = String.format(context.getString(R.string.userBlockedBubbles))
        val jsonRequest = RequestBody.create(okhttp3.MediaType.parse("application/json"), query)
        val mApiToken = user.accessToken
        val mClientToken = user.clientId
        val call = client.showBlockedBubbles(mApiToken, mClientToken, jsonRequest)

        Log.d("BlockedBubblesPresenter", "Block bubble ${query}")
        val blockedBubblesSubscription = call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<Response<BlockedBubblesResponse>>{ response ->
                    if (response!!.isSuccessful && response.body() != null && response.body()!!.errors == null) {

                        // The safe-call chain gives null if data, userBlockedBubbles or edges is
                        // missing, and that case is handled the same as an empty list.
                        val blockedBubbles = response.body()?.data?.userBlockedBubbles?.edges
                        if (blockedBubbles != null) {
                            if (blockedBubbles.size > 0) {
                                mView.showProgressBar(false)
                                mView.showBlockedBubbles(blockedBubbles)
                            } else {
                                mView.showProgressBar(false)
                                mView.showNoBubblesMessage()
                            }
                        } else {
                            mView.showProgressBar(false)
                            mView.showNoBubblesMessage()
                        }

                    } else {
                        // invalid response or error object
                        if (response.body() != null && response.body()!!.errors != null &&
                                response.body()!!.errors?.isNotEmpty()!!) {

                            // Only the first error's message is shown.
                            mView.showMessageInSnackBar(response.body()!!.errors?.get(0)?.message.toString())

                        }
                        mView.showProgressBar(false)
                        mView.showNoBubblesMessage()

                    }
                }, Action1<Throwable>{ throwable ->
                    mView.showProgressBar(false)
                    mView.showNoBubblesMessage()
                    throwable.printStackTrace()

                    // Every failure shows the empty state, but only connection and timeout
                    // failures also show a snackbar.
                    if (throwable is ConnectException || throwable is SocketTimeoutException) {
                        mView.showMessageInSnackBar(context.resources.getString(R.string.error_send_message))
                    }
                })

        compositeSubscription.add(blockedBubblesSubscription)
    }

    override fun unlockBubble(bubble: Edge<BlockedBubble>, position: Int) {
        // The format fills in the bubble's id and false, so the hide request is sent with the flag
        // cleared.
        val query = String.format(context.getString(R.string.hideBubbleFromFeed),
                bubble.response.id, false)
        val jsonRequest = RequestBody.create(okhttp3.MediaType.parse("application/json"), query)
        val mApiToken = user.accessToken
        val mClientToken = user.clientId
        val call = client.hideBubble(mApiToken, mClientToken, jsonRequest)

        Log.d("BlockedBubblesPresenter", "Unlock bubble ${query}")
        val unlockBubbleSubscription = call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<Response<HideBubbleResponse>>{ response ->
                    if (response!!.isSuccessful && response.body() != null && response.body()!!.errors == null) {

                        // Only a true status removes the bubble from the view's list; a false
                        // status leaves the list unchanged and shows an error.
                        if(response.body()!!.data.hideBubbleFromFeed.status){
                            mView.removeElementFromList(bubble, true)
                        }else{
                            mView.showMessageInSnackBar(context.getString(R.string.hide_bubble_error))
                        }
                    } else {
                        // invalid response or error object
                        if (response.body() != null && response.body()!!.errors != null) {
                            // When errors is present but empty, nothing is shown to the user.
                            if(response.body()!!.errors!!.size > 0){
                                mView.showMessageInSnackBar(response.body()!!.errors!![0].message)
                            }
                        }

                    }
                }, Action1<Throwable>{ throwable ->
                    throwable.printStackTrace()

                    // Unlike the load failure path, no progress bar or empty-state call is made
                    // here; a snackbar appears only for connection or timeout errors.
                    if (throwable is ConnectException || throwable is SocketTimeoutException) {
                        mView.showMessageInSnackBar(context.resources.getString(R.string.error_send_message))
                    }
                })

        compositeSubscription.add(unlockBubbleSubscription)
    }

    override fun destroy() {
        // clear unsubscribes any pending calls so their callbacks no longer reach the view, and it
        // leaves the composite usable for later requests.
        compositeSubscription.clear()
    }


}
