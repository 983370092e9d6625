/*
 * Declares the Retrofit service contract the app uses to reach its backend. Every method except
 * sendFeedback POSTs a caller-built RequestBody to the single relative path graphql. The operation
 * performed is therefore chosen by the body's content, and the declared return type only decides
 * how the reply is parsed. Authorization and Client-ID header values are passed in on each call;
 * methods declared with only a body parameter send neither header. Nearly all methods return an
 * RxJava 1 Observable, and two return a Single, each of a Retrofit Response, so nothing is sent
 * until subscription and HTTP error statuses arrive as values. createMedium instead returns a
 * plain Call.
 */
package com.ralvabex.mybubblz.network;

import com.ralvabex.mybubblz.models.ApplicationRatingResponse;
import com.ralvabex.mybubblz.models.UpdateApplicationRatingResponse;
import com.ralvabex.mybubblz.models.album.GetMediumResponse;
import com.ralvabex.mybubblz.models.attach.UploadVideoProgressResponse;
import com.ralvabex.mybubblz.models.auth.CheckResetPasswordCodeResponse;
import com.ralvabex.mybubblz.models.auth.CheckValidationTokenResponse;
import com.ralvabex.mybubblz.models.auth.CompletePasswordResponse;
import com.ralvabex.mybubblz.models.auth.CompleteUserResponse;
import com.ralvabex.mybubblz.models.auth.ConfirmDeleteUserResponse;
import com.ralvabex.mybubblz.models.auth.ConfirmationEmailResponse;
import com.ralvabex.mybubblz.models.auth.ConfirmationPhoneResponse;
import com.ralvabex.mybubblz.models.auth.CreateBasicUserResponse;
import com.ralvabex.mybubblz.models.auth.DeleteUserResponse;
import com.ralvabex.mybubblz.models.auth.ResetPasswordCompleteResponse;
import com.ralvabex.mybubblz.models.auth.ResetPasswordResponse;
import com.ralvabex.mybubblz.models.auth.RestoreUserResponse;
import com.ralvabex.mybubblz.models.auth.SignInUserResponse;
import com.ralvabex.mybubblz.models.auth.VerifyPhoneNumberResponse;
import com.ralvabex.mybubblz.models.bubble.CreateNewBlogPostResponse;
import com.ralvabex.mybubblz.models.bubble.DeleteBlogPostResponse;
import com.ralvabex.mybubblz.models.bubble.GetBubbleAlbumsResponse;
import com.ralvabex.mybubblz.models.bubble.GetBubbleBlogFeedResponse;
import com.ralvabex.mybubblz.models.bubble.GetBubbleCountResponse;
import com.ralvabex.mybubblz.models.bubble.GetBubbleFeedResponse;
import com.ralvabex.mybubblz.models.bubble.GetBubbleMembersResponse;
import com.ralvabex.mybubblz.models.bubble.GetBubbleResponse;
import com.ralvabex.mybubblz.models.bubble.SendInviteResponse;
import com.ralvabex.mybubblz.models.bubble.UpdateBlogPostResponse;
import com.ralvabex.mybubblz.models.bubble.UpdateBubbleResponse;
import com.ralvabex.mybubblz.models.bubble.chat.CreateChatMessageResponse;
import com.ralvabex.mybubblz.models.bubble.chat.GetChatWidgetResponse;
import com.ralvabex.mybubblz.models.bubble.chat.GetWidgetMessageResponse;
import com.ralvabex.mybubblz.models.bubble.manage.AddBubbleWidgetResponse;
import com.ralvabex.mybubblz.models.bubble.manage.BanUserResponse;
import com.ralvabex.mybubblz.models.bubble.manage.ChangeMemberRoleResponse;
import com.ralvabex.mybubblz.models.bubble.manage.DisableBubbleWidgetResponse;
import com.ralvabex.mybubblz.models.bubble.manage.GetBubbleBannedMembersResponse;
import com.ralvabex.mybubblz.models.bubble.manage.KickUserResponse;
import com.ralvabex.mybubblz.models.bubble.manage.UnbanUserResponse;
import com.ralvabex.mybubblz.models.bubblenear.GetBubbleNearYouResponse;
import com.ralvabex.mybubblz.models.chat.AddGroupMemberResponse;
import com.ralvabex.mybubblz.models.chat.ChangeAvatarChannelResponse;
import com.ralvabex.mybubblz.models.chat.CreateGroupMessageResponse;
import com.ralvabex.mybubblz.models.chat.CreateGroupResponse;
import com.ralvabex.mybubblz.models.chat.CreateMessageResponse;
import com.ralvabex.mybubblz.models.chat.DestroyChatMessageResponse;
import com.ralvabex.mybubblz.models.chat.DestroyGroupWheelChatMessageResponse;
import com.ralvabex.mybubblz.models.chat.DestroyGroupWheelChatResponse;
import com.ralvabex.mybubblz.models.chat.DestroyWheelChatMessageResponse;
import com.ralvabex.mybubblz.models.chat.DestroyWheelChatResponse;
import com.ralvabex.mybubblz.models.chat.GetAttachVideoResponse;
import com.ralvabex.mybubblz.models.chat.GetChatResponse;
import com.ralvabex.mybubblz.models.chat.GetGroupChatResponse;
import com.ralvabex.mybubblz.models.chat.GetReadGroupMessageResponse;
import com.ralvabex.mybubblz.models.chat.GetReadMessageResponse;
import com.ralvabex.mybubblz.models.chat.GetReadPrivateMessageResponse;
import com.ralvabex.mybubblz.models.chat.MuteChannelResponse;
import com.ralvabex.mybubblz.models.chat.MuteGroupChannelResponse;
import com.ralvabex.mybubblz.models.chat.OneReadGroupMessageResponse;
import com.ralvabex.mybubblz.models.chat.RemoveGroupMemberResponse;
import com.ralvabex.mybubblz.models.dashboard.GetActivityCommentResponse;
import com.ralvabex.mybubblz.models.dashboard.GetMediumCommentResponse;
import com.ralvabex.mybubblz.models.dashboard.GetMobileFeedResponse;
import com.ralvabex.mybubblz.models.dashboard.SendAppInviteResponse;
import com.ralvabex.mybubblz.models.dashboard.bubbles.AvailableWidgetResponse;
import com.ralvabex.mybubblz.models.dashboard.bubbles.CreateBubbleResponse;
import com.ralvabex.mybubblz.models.dashboard.bubbles.DeleteBubbleResponse;
import com.ralvabex.mybubblz.models.dashboard.bubbles.InviteUserResponse;
import com.ralvabex.mybubblz.models.dashboard.bubbles.JoinToBubbleResponse;
import com.ralvabex.mybubblz.models.dashboard.bubbles.LeaveBubbleResponse;
import com.ralvabex.mybubblz.models.dashboard.bubbles.LikeResponse;
import com.ralvabex.mybubblz.models.dashboard.bubbles.MuteBubbleResponse;
import com.ralvabex.mybubblz.models.dashboard.comment.CreateCommentResponse;
import com.ralvabex.mybubblz.models.dashboard.comment.DeleteCommentResponse;
import com.ralvabex.mybubblz.models.dashboard.comment.GetCommentResponse;
import com.ralvabex.mybubblz.models.dashboard.comment.UpdateCommentResponse;
import com.ralvabex.mybubblz.models.dashboard.gallery.CreateAlbumResponse;
import com.ralvabex.mybubblz.models.dashboard.gallery.CreateMediumResponse;
import com.ralvabex.mybubblz.models.dashboard.gallery.DestroyAlbumResponse;
import com.ralvabex.mybubblz.models.dashboard.gallery.DestroyMediumResponse;
import com.ralvabex.mybubblz.models.dashboard.gallery.GetAllMediaAlbumsResponse;
import com.ralvabex.mybubblz.models.dashboard.gallery.GetBubbleMediaResponse;
import com.ralvabex.mybubblz.models.dashboard.gallery.GetDashboardAlbumsResponse;
import com.ralvabex.mybubblz.models.dashboard.user.CurrentUserResponse;
import com.ralvabex.mybubblz.models.dashboard.user.GetUserResponse;
import com.ralvabex.mybubblz.models.dashboard.user.SignOutUserResponse;
import com.ralvabex.mybubblz.models.dashboard.user.UpdateUserResponse;
import com.ralvabex.mybubblz.models.feed.BlockedBubblesResponse;
import com.ralvabex.mybubblz.models.feed.ComplaintPostResponse;
import com.ralvabex.mybubblz.models.feed.CountHiddenActivityResponse;
import com.ralvabex.mybubblz.models.feed.CreateNewNoteResponse;
import com.ralvabex.mybubblz.models.feed.DeleteNoteResponse;
import com.ralvabex.mybubblz.models.feed.DestroyShareActivityResponse;
import com.ralvabex.mybubblz.models.feed.HideActivityResponse;
import com.ralvabex.mybubblz.models.feed.HideAnnouncementResponse;
import com.ralvabex.mybubblz.models.feed.HideBubbleResponse;
import com.ralvabex.mybubblz.models.feed.RateObjectResponse;
import com.ralvabex.mybubblz.models.feed.ShareActivityResponse;
import com.ralvabex.mybubblz.models.feed.UpdateNoteResponse;
import com.ralvabex.mybubblz.models.feedback.FeedbackRequest;
import com.ralvabex.mybubblz.models.feedback.FeedbackResponse;
import com.ralvabex.mybubblz.models.friend.BanFriendResponse;
import com.ralvabex.mybubblz.models.friend.DeleteFriendResponse;
import com.ralvabex.mybubblz.models.friend.FriendsActivityResponse;
import com.ralvabex.mybubblz.models.friend.FriendsFeedResponse;
import com.ralvabex.mybubblz.models.friend.GetFriendAlbumsResponse;
import com.ralvabex.mybubblz.models.friend.GetFriendBubblesResponse;
import com.ralvabex.mybubblz.models.friend.RequestFriendResponse;
import com.ralvabex.mybubblz.models.friend.UnbanFriendResponse;
import com.ralvabex.mybubblz.models.lpreview.LinkPreviewDataResponse;
import com.ralvabex.mybubblz.models.notify.AcceptBubbleInvitationResponse;
import com.ralvabex.mybubblz.models.notify.ApproveChannelInvitationResponse;
import com.ralvabex.mybubblz.models.notify.ApprovedFriendshipResponse;
import com.ralvabex.mybubblz.models.notify.CancelBubbleInvitationResponse;
import com.ralvabex.mybubblz.models.notify.DeclineFriendshipResponse;
import com.ralvabex.mybubblz.models.notify.DeleteNotificationResponse;
import com.ralvabex.mybubblz.models.notify.DestroyAllNotificationsResponse;
import com.ralvabex.mybubblz.models.notify.GetActivityResponse;
import com.ralvabex.mybubblz.models.notify.GetMyActivityNotificationResponse;
import com.ralvabex.mybubblz.models.notify.GetMyNotificationResponse;
import com.ralvabex.mybubblz.models.notify.TouchAllNotificationResponse;
import com.ralvabex.mybubblz.models.notify.TouchNotificationResponse;
import com.ralvabex.mybubblz.models.peoplenear.GetPeopleNearYouResponse;
import com.ralvabex.mybubblz.models.search.GetFindBubblesReponse;
import com.ralvabex.mybubblz.models.search.GetFindUserReponse;
import com.ralvabex.mybubblz.models.search.GetSuggestBubblesReponse;
import com.ralvabex.mybubblz.models.search.GetSuggestUserReponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import rx.Observable;
import rx.Single;

/**
 * When built through Retrofit.create, every relative path here, graphql and api/v1/feedback,
 * resolves against the base URL of that Retrofit instance, and the instance's call adapters and
 * converters decide how the return types and bodies below are handled.
 */
public interface RestInterface {

    /**
     * Returns a Single rather than an Observable, so with Retrofit's RxJava 1 adapter it delivers
     * exactly one Response or one error. Because the result is wrapped in Response, a 401 or 500
     * reply still arrives as a success value and must be checked with isSuccessful; only transport
     * or parsing failures reach the error path.
     */
    @POST("graphql")
    Single<Response<BlockedBubblesResponse>> showBlockedBubbles(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);


    // MARK: - User
    @POST("graphql")
    Observable<Response<CreateBasicUserResponse>> createBasicUser(@Body RequestBody body);

    /**
     * Sends no Authorization or Client-ID header, so any token or identifier this step relies on
     * can travel only inside the body. The same holds for every method here declared with just a
     * body parameter.
     */
    @POST("graphql")
    Observable<Response<CompleteUserResponse>> setUserDetails(@Body RequestBody body);

    /**
     * The returned Observable is cold: building it sends nothing, and each subscribe sends a fresh
     * POST. Subscribing twice therefore sends the reset request twice.
     */
    @POST("graphql")
    Observable<Response<ResetPasswordResponse>> resetPasswordRequest(@Body RequestBody body);

    /**
     * Retrofit applies no converter to a RequestBody parameter and hands it to OkHttp as is, with
     * whatever media type the caller gave it. Serializing the GraphQL query and its variables is
     * entirely the caller's job.
     */
    @POST("graphql")
    Observable<Response<ResetPasswordCompleteResponse>> resetPasswordByToken(@Body RequestBody body);

    /**
     * Unlike the neighbouring header-less calls, this one takes both headers. Retrofit adds each
     * argument as a request header, and a null argument is skipped rather than sent as the text
     * null.
     */
    @POST("graphql")
    Observable<Response<CompletePasswordResponse>> completeAccount(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * The parsed SignInUserResponse comes wrapped in Response, which also exposes the status code
     * and raw response headers, so anything needed from the HTTP layer is read there rather than
     * from the model.
     */
    @POST("graphql")
    Observable<Response<SignInUserResponse>> signInUser(@Body RequestBody body);

    /**
     * Nothing in the signature ties the body to the e-mail operation. The endpoint picks the
     * operation from the GraphQL document in the body, and this declaration only fixes that the
     * reply is parsed as ConfirmationEmailResponse.
     */
    @POST("graphql")
    Observable<Response<ConfirmationEmailResponse>> sendConfirmationEmail(@Body RequestBody body);

    /**
     * A mismatched body and response type is not caught here: whatever JSON the operation in the
     * body returns is still handed to the converter for CheckValidationTokenResponse.
     */
    @POST("graphql")
    Observable<Response<CheckValidationTokenResponse>> checkConfirmationToken(@Body RequestBody body);

    /**
     * Overloaded by the declaration a few lines down. This variant takes only the body and sends
     * no headers, while the other adds Authorization and Client-ID. Both POST to graphql and parse
     * into ConfirmationPhoneResponse.
     */
    @POST("graphql")
    Observable<Response<ConfirmationPhoneResponse>> sendVerificationCode(@Body RequestBody body);

    /**
     * The interface enforces no order between sendVerificationCode and this call; any sequencing
     * between sending a code and verifying it lives in the callers.
     */
    @POST("graphql")
    Observable<Response<VerifyPhoneNumberResponse>> verifyPhoneNumber(@Body RequestBody body);

    /**
     * Authenticated overload of sendVerificationCode. Java picks it by arity, three arguments
     * versus one, so calling it with null header values still selects this version and simply
     * omits those headers from the request.
     */
    @POST("graphql")
    Observable<Response<ConfirmationPhoneResponse>> sendVerificationCode(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Has its own DeleteUserResponse, separate from confirmDeleteUser just below; this interface
     * imposes no order between the two calls.
     */
    @POST("graphql")
    Observable<Response<DeleteUserResponse>> deleteUser(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<ConfirmDeleteUserResponse>> confirmDeleteUser(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<UpdateUserResponse>> updateUser(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Declared with only a body, so it can be issued without any Authorization value being
     * available.
     */
    @POST("graphql")
    Observable<Response<RestoreUserResponse>> restoreUser(@Body RequestBody body);

    /**
     * Sends the current Authorization header with the request. Nothing in this declaration clears
     * a locally stored token; that is left to whoever subscribes to the result.
     */
    @POST("graphql")
    Observable<Response<SignOutUserResponse>> signOutUser(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Callers compile against the name checkRessetPasswordCode exactly as written. The name never
     * reaches the server, which sees only the path and the body.
     */
    @POST("graphql")
    Observable<Response<CheckResetPasswordCodeResponse>> checkRessetPasswordCode(@Body RequestBody body);

    // MARK: - Bubble
    @POST("graphql")
    Observable<Response<CreateBubbleResponse>> createBubble(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Bubble calls share one shape: two header strings followed by the body, all positional.
     * Swapping the Authorization and Client-ID arguments still compiles, but then each value is
     * sent under the other header's name.
     */
    @POST("graphql")
    Observable<Response<UpdateBubbleResponse>> updateBubble(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Deletion is identified solely by the body; there is no path or query parameter naming the
     * bubble.
     */
    @POST("graphql")
    Observable<Response<DeleteBubbleResponse>> deleteBubble(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * With the Response wrapper, a non-2xx reply gives isSuccessful false and a null body, and the
     * server's payload is then only readable from errorBody.
     */
    @POST("graphql")
    Observable<Response<GetBubbleCountResponse>> bubbleCounters(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    //bubble/wheel-chat
    @POST("graphql")
    Observable<Response<GetChatResponse>> wheelChat(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Shares GetChatResponse with wheelChat, so one parsing and display path can serve both. The
     * two differ only in which operation the caller puts in the body.
     */
    @POST("graphql")
    Observable<Response<GetChatResponse>> wheelChatHistory(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Resubscribing after an error sends the create request again, so adding a retry operator to
     * this Observable can post the same message more than once.
     */
    @POST("graphql")
    Observable<Response<CreateMessageResponse>> createWheelChatMessage(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Even when the caller ignores the returned payload, the Observable still has to be
     * subscribed, or the read request never leaves the device.
     */
    @POST("graphql")
    Observable<Response<GetReadMessageResponse>> readWheelChatMessage(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<DestroyWheelChatMessageResponse>> destroyWheelChatMessage(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Distinct from destroyWheelChatMessage above, with its own DestroyWheelChatResponse model.
     */
    @POST("graphql")
    Observable<Response<DestroyWheelChatResponse>> destroyWheelChat(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    //bubble/wheel-group-chat
    @POST("graphql")
    Observable<Response<GetGroupChatResponse>> wheelGroupChat(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Mirrors the one-to-one chat pairing: both the initial group load and its history parse into
     * GetGroupChatResponse.
     */
    @POST("graphql")
    Observable<Response<GetGroupChatResponse>> wheelGroupChatHistory(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<CreateGroupMessageResponse>> createGroupWheelChatMessage(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Not to be confused with readGroupWheelChatMessage further down. The names differ only in
     * word order, but this one parses into GetReadGroupMessageResponse and that one into
     * OneReadGroupMessageResponse.
     */
    @POST("graphql")
    Observable<Response<GetReadGroupMessageResponse>> readWheelChatGroupMessage(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Sits among the group calls but parses into GetReadPrivateMessageResponse.
     */
    @POST("graphql")
    Observable<Response<GetReadPrivateMessageResponse>> readAllWheelChatMessages(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Counterpart of readWheelChatGroupMessage. Both POST to the same path, so the choice between
     * them comes down to the body sent and the response model wanted.
     */
    @POST("graphql")
    Observable<Response<OneReadGroupMessageResponse>> readGroupWheelChatMessage(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<DestroyGroupWheelChatMessageResponse>> destroyGroupWheelChatMessage(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Group counterpart of muteChannel in the chat section, with its own MuteGroupChannelResponse
     * model.
     */
    @POST("graphql")
    Observable<Response<MuteGroupChannelResponse>> muteGroupChannel(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<DestroyGroupWheelChatResponse>> destroyGroupWheelChat(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Which member is added is set only in the body; this signature carries no user id.
     */
    @POST("graphql")
    Observable<Response<AddGroupMemberResponse>> addMemberToGroupChat(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Named in the plural, unlike addMemberToGroupChat; how many members are removed is set by the
     * body, not by this signature.
     */
    @POST("graphql")
    Observable<Response<RemoveGroupMemberResponse>> removeMembersFromGroupChat(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Takes a plain RequestBody like the rest and is not declared multipart, so any image
     * reference is whatever the caller encodes in the GraphQL body.
     */
    @POST("graphql")
    Observable<Response<ChangeAvatarChannelResponse>> changeChannelAvatar(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    //bubble
    @POST("graphql")
    Observable<Response<SendInviteResponse>> sendBubbleInvitation(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<LeaveBubbleResponse>> leaveBubble(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Declared among the bubble calls, though its response model comes from the feed package;
     * package placement has no effect on the request.
     */
    @POST("graphql")
    Observable<Response<HideActivityResponse>> hideActivity(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<JoinToBubbleResponse>> joinMeToBubble(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<GetBubbleAlbumsResponse>> bubbleWidgetAlbum(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Parses into GetBubbleMediaResponse from the gallery models, not a video-specific type.
     */
    @POST("graphql")
    Observable<Response<GetBubbleMediaResponse>> bubbleVideo(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * The bubble to load is identified only inside the body; there is no path or query parameter
     * for it.
     */
    @POST("graphql")
    Observable<Response<GetBubbleResponse>> bubble(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * createComment, updateComment and destroyComment each have their own response model, and all
     * three carry the target only inside the body.
     */
    @POST("graphql")
    Observable<Response<CreateCommentResponse>> createComment(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<UpdateCommentResponse>> updateComment(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<DeleteCommentResponse>> destroyComment(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<MuteBubbleResponse>> muteBubble(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<GetBubbleMembersResponse>> bubbleMembers(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Parses into InviteUserResponse. Sending an invitation is a separate call,
     * sendBubbleInvitation.
     */
    @POST("graphql")
    Observable<Response<InviteUserResponse>> bubbleInvitableUsers(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<GetBubbleBannedMembersResponse>> bannedMembersBubble(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Returns UnbanUserResponse, pairing it with banMemberFromBubble's BanUserResponse just below.
     */
    @POST("graphql")
    Observable<Response<UnbanUserResponse>> unbannedMembersBubble(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Ban, kick and role change each take the member and bubble only through the body, so which
     * user is affected depends entirely on the caller's query variables.
     */
    @POST("graphql")
    Observable<Response<BanUserResponse>> banMemberFromBubble(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<KickUserResponse>> kickMemberFromBubble(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * The interface has no enum or constants for roles; any role value is whatever string the
     * caller puts in the body.
     */
    @POST("graphql")
    Observable<Response<ChangeMemberRoleResponse>> changeMemberRoleInBubble(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<GetBubbleFeedResponse>> bubbleFeed(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * postsFromBlog and postsFromBlogUnread both parse into GetBubbleBlogFeedResponse, so one
     * parser serves both.
     */
    @POST("graphql")
    Observable<Response<GetBubbleBlogFeedResponse>> postsFromBlog(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Same response type as postsFromBlog; only the operation chosen in the body differs.
     */
    @POST("graphql")
    Observable<Response<GetBubbleBlogFeedResponse>> postsFromBlogUnread(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Returns GetMediumCommentResponse, while getMedium in the feed section returns
     * GetMediumResponse. Both POST to graphql, so choose the method by the model the caller
     * expects.
     */
    @POST("graphql")
    Observable<Response<GetMediumCommentResponse>> medium(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * createBlogPost, updateBlogPost and destroyBlogPost each parse into their own model, with the
     * post's content or id carried in the body.
     */
    @POST("graphql")
    Observable<Response<CreateNewBlogPostResponse>> createBlogPost(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<UpdateBlogPostResponse>> updateBlogPost(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<DeleteBlogPostResponse>> destroyBlogPost(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Link preview data is requested through this endpoint with the user's headers; the interface
     * itself performs no fetch of the linked page.
     */
    @POST("graphql")
    Observable<Response<LinkPreviewDataResponse>> linkPreviewData(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    // chat
    @POST("graphql")
    Observable<Response<CreateChatMessageResponse>> createChatMessage(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Counterpart of createChatMessage above, with its own DestroyChatMessageResponse.
     */
    @POST("graphql")
    Observable<Response<DestroyChatMessageResponse>> destroyChatMessage(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<CreateGroupResponse>> createGroup(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Its response model lives under the notify package, alongside the other invitation responses.
     */
    @POST("graphql")
    Observable<Response<ApproveChannelInvitationResponse>> approvePrivateChannel(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<MuteChannelResponse>> muteChannel(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * The body is a GraphQL RequestBody and the method is not multipart, so this request carries
     * no file part.
     */
    @POST("graphql")
    Observable<Response<GetAttachVideoResponse>> attachVideoToMessage(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    //chat
    @POST("graphql")
    Observable<Response<GetChatWidgetResponse>> chatWidget(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Paired with chatWidget above; the history window or cursor, if any, is set in the body.
     */
    @POST("graphql")
    Observable<Response<GetWidgetMessageResponse>> widgetMessageHistory(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    // MARK: - Dashboard
    @POST("graphql")
    Observable<Response<GetMobileFeedResponse>> myFeedMobile(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<GetAllMediaAlbumsResponse>> myGalleryAllMedia(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<GetDashboardAlbumsResponse>> myGalleryAlbums(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Declared in this section, while findUsers sits under Search; both POST to the same path and
     * differ only by body and response model.
     */
    @POST("graphql")
    Observable<Response<GetFindBubblesReponse>> findBubbles(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * The only method returning a bare Call: nothing is sent until execute() runs it synchronously
     * or enqueue() runs it with a callback. A Call runs only once, so a retry needs clone().
     * execute() returns Response<CreateMediumResponse>, blocks the calling thread and throws
     * IOException on transport failure, so it must not run on Android's main thread.
     */
    @POST("graphql")
    Call<CreateMediumResponse> createMedium(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Unlike createMedium just above, this returns an Observable of Response, so it is driven by
     * subscription rather than execute or enqueue.
     */
    @POST("graphql")
    Observable<Response<DestroyMediumResponse>> destroyMedium(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Each subscription makes one POST and yields one progress snapshot. Tracking an upload means
     * resubscribing or repeating the Observable, not expecting a stream of updates from a single
     * call.
     */
    @POST("graphql")
    Observable<Response<UploadVideoProgressResponse>> videoUploadingProgress(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<GetActivityCommentResponse>> activity(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * One method covers both directions; whether it likes or unlikes is decided by the body, and
     * resubscribing sends that same body again.
     */
    @POST("graphql")
    Observable<Response<LikeResponse>> likeDislike(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<GetCommentResponse>> comment(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Paired with destroySharedActivity in the feed section, which undoes a share.
     */
    @POST("graphql")
    Observable<Response<ShareActivityResponse>> shareActivity(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<FriendsActivityResponse>> friendsActivity(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * The complaint's target and reason exist only in the body; this signature fixes nothing
     * beyond the response model.
     */
    @POST("graphql")
    Observable<Response<ComplaintPostResponse>> createComplaint(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<SendAppInviteResponse>> sendAppInvitation(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    //feed
    @POST("graphql")
    Observable<Response<UpdateApplicationRatingResponse>> updateApplicationRating(@Body RequestBody body, @Header("Authorization") String authorization, @Header("Client-ID") String client_id);

    /**
     * Undo counterpart of shareActivity, parsed into DestroyShareActivityResponse.
     */
    @POST("graphql")
    Observable<Response<DestroyShareActivityResponse>> destroySharedActivity(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Parses into FriendsFeedResponse; which user's feed is returned is set in the body.
     */
    @POST("graphql")
    Observable<Response<FriendsFeedResponse>> userFeed(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * The one call that does not use graphql: it POSTs to api/v1/feedback. Because the body is a
     * FeedbackRequest object rather than a RequestBody, Retrofit serializes it with a request-body
     * converter registered on the Retrofit instance. If none can handle FeedbackRequest, Retrofit
     * throws when this method is first used.
     */
    @POST("api/v1/feedback")
    Observable<Response<FeedbackResponse>> sendFeedback(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body FeedbackRequest body);

    /**
     * createNote, destroyNote and updateNote each have separate models, all carrying the note's
     * data or id in the body.
     */
    @POST("graphql")
    Observable<Response<CreateNewNoteResponse>> createNote(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<DeleteNoteResponse>> destroyNote(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<UpdateNoteResponse>> updateNote(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Returns GetMediumResponse, unlike medium in the bubble section, which returns
     * GetMediumCommentResponse.
     */
    @POST("graphql")
    Observable<Response<GetMediumResponse>> getMedium(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * The second Single-returning method. Like showBlockedBubbles, it delivers exactly one
     * Response or one error rather than onNext followed by onCompleted.
     */
    @POST("graphql")
    Single<Response<HideBubbleResponse>> hideBubble(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * currentUserBubblesUnread and currentUser both parse into CurrentUserResponse, so which of
     * its fields the server fills depends on the query each caller sends.
     */
    @POST("graphql")
    Observable<Response<CurrentUserResponse>> currentUserBubblesUnread(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Same response model as currentUserBubblesUnread just above; only the body distinguishes the
     * two.
     */
    @POST("graphql")
    Observable<Response<CurrentUserResponse>> currentUser(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<CountHiddenActivityResponse>> countHiddenActivity(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * The object being rated and the rating value both travel in the body.
     */
    @POST("graphql")
    Observable<Response<RateObjectResponse>> rateObject(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<HideAnnouncementResponse>> hideAnnouncement(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Returns GetUserResponse; the target user is named only inside the body.
     */
    @POST("graphql")
    Observable<Response<GetUserResponse>> user(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    // MARK: - Notifications
    @POST("graphql")
    Observable<Response<GetMyNotificationResponse>> myNotifications(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<GetActivityResponse>> activityNotification(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<GetMyActivityNotificationResponse>> myActionNotifications(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Sends a single request for the bulk action rather than one per notification; compare
     * deleteNotification below for the single case.
     */
    @POST("graphql")
    Observable<Response<DestroyAllNotificationsResponse>> destroyAllNotifications(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * approveFriendship and declineFriendship answer a request with separate response models;
     * neither checks locally whether the request is still pending.
     */
    @POST("graphql")
    Observable<Response<ApprovedFriendshipResponse>> approveFriendship(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<DeclineFriendshipResponse>> declineFriendship(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Callers compile against the name accepteBubbleInvitation as written; its counterpart
     * cancelBubbleInvitation follows with its own model.
     */
    @POST("graphql")
    Observable<Response<AcceptBubbleInvitationResponse>> accepteBubbleInvitation(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<CancelBubbleInvitationResponse>> cancelBubbleInvitation(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<DeleteNotificationResponse>> deleteNotification(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Bulk form of touchNotification below; the single-notification variant names its target in
     * the body.
     */
    @POST("graphql")
    Observable<Response<TouchAllNotificationResponse>> touchAllNotification(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<TouchNotificationResponse>> touchNotification(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    // MARK: - Friends
    @POST("graphql")
    Observable<Response<RequestFriendResponse>> requestFriendship(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * destroyFriendship, blockFriendship and unblockFriendship are independent calls; this
     * interface enforces no order or state between them.
     */
    @POST("graphql")
    Observable<Response<DeleteFriendResponse>> destroyFriendship(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Returns BanFriendResponse, from the friend models rather than the bubble-management ones.
     */
    @POST("graphql")
    Observable<Response<BanFriendResponse>> blockFriendship(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<UnbanFriendResponse>> unblockFriendship(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Returns GetFriendBubblesResponse; the friend whose bubbles are wanted is given in the body.
     */
    @POST("graphql")
    Observable<Response<GetFriendBubblesResponse>> getFriendBubble(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<GetFriendAlbumsResponse>> getFriendAlbums(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Parameters are declared body first, as in updateApplicationRating. Retrofit matches them by
     * annotation, so the request is identical, but callers must pass the body, then Authorization,
     * then Client-ID.
     */
    @POST("graphql")
    Observable<Response<ApplicationRatingResponse>> myApplicationRating(@Body RequestBody body, @Header("Authorization") String authorization, @Header("Client-ID") String client_id);

    // MARK: - Geolocations
    @POST("graphql")
    Observable<Response<GetBubbleNearYouResponse>> interestingBubbles(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Any location data goes in the body; this interface reads no device location itself.
     */
    @POST("graphql")
    Observable<Response<GetPeopleNearYouResponse>> interestingUsers(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    // MARK: - Manage
    @POST("graphql")
    Observable<Response<AddBubbleWidgetResponse>> addWidget(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Counterpart of addWidget, with its own DisableBubbleWidgetResponse.
     */
    @POST("graphql")
    Observable<Response<DisableBubbleWidgetResponse>> disableWidget(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    // MARK: - Search
    @POST("graphql")
    Observable<Response<GetFindUserReponse>> findUsers(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * suggestUsers and suggestBubbles parse into separate models; the search text, if any, is set
     * in the body.
     */
    @POST("graphql")
    Observable<Response<GetSuggestUserReponse>> suggestUsers(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    @POST("graphql")
    Observable<Response<GetSuggestBubblesReponse>> suggestBubbles(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Placed under Search but returns AvailableWidgetResponse from the bubble dashboard models.
     */
    @POST("graphql")
    Observable<Response<AvailableWidgetResponse>> getWidget(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    // MARK: - Dashboard
    @POST("graphql")
    Observable<Response<CreateAlbumResponse>> createAlbum(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);

    /**
     * Inverse of createAlbum just above. With Retrofit's RxJava adapter, an unsubscribed call
     * never reaches the server, and unsubscribing mid-flight cancels the underlying OkHttp call.
     */
    @POST("graphql")
    Observable<Response<DestroyAlbumResponse>> destroyAlbum(@Header("Authorization") String authorization, @Header("Client-ID") String client_id, @Body RequestBody body);
}
