/*
 * Sets up a fragment that, on creation, builds a REST client and restores the stored user from
 * default shared preferences. Its view is the bubble list layout, inflated with nothing bound to
 * it.
 */
package com.ralvabex.mybubblz.fragment.event;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;

public class EventsFragment extends Fragment
{

  private RestInterface client;
  private Context context;
  private User user;


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The fragment must be attached before onCreate, so getActivity() returns the host activity
    // here.
    context = getActivity();
    client = new RestClient().getApiService();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // The user is kept as JSON under the "user" key. If that key is absent, getString yields null
    // and Gson returns a null user.
    user = new Gson().fromJson(preferences.getString("user", null), User.class);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_list_bubbles, container, false);
  }
}
