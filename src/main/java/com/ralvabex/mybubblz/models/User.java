/*
 * Models a user account as Gson maps it from JSON. Each @Expose field is bound to the snake_case
 * key named in its @SerializedName, and the nested classes wrap related collections (friends,
 * bubbles, interests, chats, contacts) as lists of Edge items under an edges key. Most members are
 * plain getters. Setters exist for only a few fields: name, username, avatar, online state, role,
 * moderator, friendship status, id and the two local flags. Equality and hashing read the numeric
 * id alone, so collections treat two User objects with the same id as the same user.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class User {
    /**
     * Numeric id from the server and the only field equals and hashCode read. It stays 0 when the
     * JSON carries no id, so any two Users that both lack one compare equal.
     */
    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("first_name")
    private String firstName;
    @Expose
    @SerializedName("is_online")
    private boolean isOnline;
    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("avatar_url")
    private String avatarUrl;
    @Expose
    @SerializedName("thumb_avatar_url")
    private String thumbAvatarUrl;
    @Expose
    @SerializedName("friends_count")
    private int friendsCount;
    @Expose
    @SerializedName("bubbles_count")
    private int bubblesCount;
    @Expose
    @SerializedName("media_count")
    private int mediaCount;
    /**
     * Bound to missed_messages_from_all_wheel_chats_count; the field and its getter use the
     * shorter name missedMessage.
     */
    @Expose
    @SerializedName("missed_messages_from_all_wheel_chats_count")
    private int missedMessage;
    /**
     * This field and friendshipStatusInverse below are kept as raw strings, and nothing here
     * limits them to a set of values. Only this one has a setter.
     */
    @Expose
    @SerializedName("friendship_status")
    private String friendshipStatus;
    @Expose
    @SerializedName("inverse_friendship_status")
    private String friendshipStatusInverse;
    @Expose
    @SerializedName("likees_count")
    private int likeesCount;
    @Expose
    @SerializedName("client_id")
    private String clientId;
    /**
     * access_token and client_id arrive inside the same user object, so a parsed User can carry
     * credentials as well as profile data.
     */
    @Expose
    @SerializedName("access_token")
    private String accessToken;
    @Expose
    @SerializedName("gender")
    private String gender;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("zip_code")
    private String zipCode;
    @Expose
    @SerializedName("birthday")
    private String birthday;
    @Expose
    @SerializedName("user_role_in_bubble")
    private String userRole;
    /**
     * admin and moderator are mapped as strings, not booleans, so callers compare their text
     * rather than test a flag.
     */
    @Expose
    @SerializedName("admin")
    private String admin;
    @Expose
    @SerializedName("moderator")
    private String moderator;
    @Expose
    @SerializedName("deleted_at")
    private String deletedAt;
    @Expose
    @SerializedName("last_active_at")
    private String lastActive;
    /**
     * Nested object under friends; null when the JSON has no friends key, so check it before
     * calling getEdges.
     */
    @Expose
    @SerializedName("friends")
    private FriendsResponse friends;
    @Expose
    @SerializedName("bubbles")
    private BubblesResponse bubbles;
    @Expose
    @SerializedName("interests")
    private Interests interest;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("cover_image_url")
    private String coverImageUrl;
    @Expose
    @SerializedName("language")
    private String language;
    @Expose
    @SerializedName("phone")
    private String phone;
    /**
     * The key wheel_chat_chats maps to the type WheelCatChats, spelled as it stands. It,
     * wheel_chat_group_chats and chats all hold Edge<Channel> lists.
     */
    @Expose
    @SerializedName("wheel_chat_chats")
    private WheelCatChats wheelChats;
    @Expose
    @SerializedName("wheel_chat_group_chats")
    private WheelChatGroupChats wheelChatGroupChats;
    @Expose
    @SerializedName("contacts")
    private Contacts contacts;
    @Expose
    @SerializedName("chats")
    private Chats chats;

    private boolean idle = false;

    private boolean isChecked;

    public int getId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getFirstName() {
        return firstName;
    }
    public String getUsername() {
        return username;
    }
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getAvatarUrl() {
        return avatarUrl;
    }
    public String getThumbAvatarUrl() {
        return thumbAvatarUrl;
    }
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
    public int getFriendsCount() {
        return friendsCount;
    }
    public int getBubblesCount() {
        return bubblesCount;
    }
    public int getMediaCount() {
        return mediaCount;
    }
    public int getMissedMessage() {
        return missedMessage;
    }
    public String getFriendshipStatus() { return friendshipStatus; }
    public String getFriendshipStatusInverse() { return friendshipStatusInverse; }
    public int getLikeesCount() {
        return likeesCount;
    }

    public String getClientId() {
        return clientId;
    }

    public String getGender() {
        return gender;
    }

    public String getEmail() {
        return email;
    }

    public String getZipCode() {
        return zipCode;
    }

    public boolean getIsOnline() {
        return isOnline;
    }
    public String getDeletedAt() {
        return deletedAt;
    }
    public void setIsOnline(boolean onlineStatus) {
        this.isOnline = onlineStatus;
    }

    public FriendsResponse getFriends() {
        return friends;
    }

    public BubblesResponse getBubbles() {
        return bubbles;
    }

    public Interests getInterest() {
        return interest;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Changing id changes both equality and hashCode. Do not change it while the User sits in a
     * HashSet or serves as a HashMap key, or later lookups will miss it.
     */
    public void setId(int id) {this.id = id;}

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public String getLanguage() {
        return  language;
    }
    public String getPhone() {
        return phone;
    }
    public boolean getIdle() {
        return idle;
    }
    public WheelCatChats getWheelChats() {
        return wheelChats;
    }
    public WheelChatGroupChats getWheelChatGroupChats() {
        return wheelChatGroupChats;
    }

    public Contacts getContacts() {
        return contacts;
    }

    public Chats getChats() {
        return chats;
    }

    public String getUserRole() {
        return userRole;
    }

    public String getAdmin() { return admin; }

    public void setUserRole(String role) {
        this.userRole = role;
    }
    public void setIdle(boolean idle) {this.idle = idle;}

    public String getModerator() { return moderator; }

    public void setModerator(String moderator) {
        this.moderator = moderator;
    }

    public String getLastActive() {
        return lastActive;
    }

    public void setFriendshipStatus(String friendshipStatus) {
        this.friendshipStatus = friendshipStatus;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }


    /**
     * Wraps the object under friends, whose edges array is parsed into Edge<User> elements.
     * getEdges returns null when the edges key is absent.
     */
    public class FriendsResponse {
        @Expose
        @SerializedName("edges")
        private List<Edge<User>> edges = null;
        public List<Edge<User>> getEdges() {
            return edges;
        }
    }

    /**
     * Wraps the object under chats, whose edges array becomes Edge<Channel> elements, null when
     * absent.
     */
    public class Chats {
        @Expose
        @SerializedName("edges")
        private List<Edge<Channel>> edges = null;
        public List<Edge<Channel>> getEdges() {
            return edges;
        }
    }

    /**
     * Wraps the object under contacts, with edges parsed as Edge<UserContacts> elements.
     */
    public class Contacts {
        @Expose
        @SerializedName("edges")
        private List<Edge<UserContacts>> edges = null;
        public List<Edge<UserContacts>> getEdges() {
            return edges;
        }
    }

    /**
     * Wraps the object under wheel_chat_group_chats, with edges parsed as Edge<Channel> elements.
     */
    public class WheelChatGroupChats {
        @Expose
        @SerializedName("edges")
        private List<Edge<Channel>> edges = null;
        public List<Edge<Channel>> getEdges() {
            return edges;
        }
    }

    /**
     * Same shape as WheelChatGroupChats, but filled from wheel_chat_chats.
     */
    public class WheelCatChats {
        @Expose
        @SerializedName("edges")
        private List<Edge<Channel>> edges = null;
        public List<Edge<Channel>> getEdges() {
            return edges;
        }
    }

    /**
     * Wraps the object under interests, with edges parsed as Edge<Interest> elements.
     */
    public class Interests {
        @Expose
        @SerializedName("edges")
        private List<Edge<Interest>> edges = null;
        public List<Edge<Interest>> getEdges() {
            return edges;
        }
    }
    /**
     * Wraps the object under bubbles, with edges parsed as Edge<Bubbles> elements.
     */
    public class BubblesResponse {
        @Expose
        @SerializedName("edges")
        private List<Edge<Bubbles>> edges = null;
        public List<Edge<Bubbles>> getEdges() {
            return edges;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Matches any User, subclasses included, by id alone. For example, two objects with id 7
        // but different usernames are equal, so List.contains or indexOf also finds an older copy
        // of the same user. A null or non-User argument gives false.
        if (o instanceof User) {
            User user = (User) o;
            return this.id == user.getId();
        } else {
            return false;
        }
    }

    // Consistent with equals, which compares by id only
    @Override
    public int hashCode() {
        return id;
    }
}
