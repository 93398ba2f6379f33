/*
 * Connects the signed-in user to a location-based chat backend. On connect it starts several HTTP
 * requests through WebService (nearby pings, paged buzzes, online-user count, game list, message
 * sync, masks, ads setting) and opens a WebSocket that pushes new pings and chat messages.
 * Incoming pings and messages are deduplicated with per-id counters and flags kept in preferences
 * through Utils, then handed to ClueManager, UserListManager and NotiManager. getPings and
 * getTotalConnections share a cached latitude/longitude pair, and the online count refreshes every
 * 30 seconds until disconnect. connect must run first, because it assigns the mContext and handler
 * that the other methods use.
 */
package com.dalvirel.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.android.volley.VolleyError;
import com.dalvirel.controller.ClueManager;
import com.dalvirel.controller.NotiManager;
import com.dalvirel.controller.UserListManager;
import com.dalvirel.database.DatabaseUtil;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.Buzz;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Clue;
import com.dalvirel.model.Contact;
import com.dalvirel.model.Mask;
import com.dalvirel.model.PBGame;
import com.dalvirel.model.User;
import com.dalvirel.ping2buzz.MainApplication;
import com.dalvirel.ping2buzz.NotificationReceiver;
import com.dalvirel.util.GPSTracker;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.Utils;
import com.dalvirel.util.WifiChecker;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.torrovo.utils.DateTimeUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyChatService implements ChatService {

	public static final String TAG = "NearbyChatService2";
	/**
	 * Static, so every instance shares it. getADS_FREQUENCY overwrites it whenever the server
	 * returns a parseable "value".
	 */
	public static int ADS_FREQUENCY = 10;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the service, so
	 * the 30-second rediscovery runs on that thread.
	 */
	Handler discoverHandler = new Handler();
	/**
	 * Created once in reDiscover and reused, so stopDiscover can remove the same instance from
	 * discoverHandler.
	 */
	Runnable discoverRunnable;
	/**
	 * Created on the first ping and reused by later pings.
	 */
	private GPSTracker gpsTracker;
	Context mContext;
	/**
	 * Main-looper handler assigned in connect; socket reconnects and in-app message notifications
	 * are posted through it.
	 */
	Handler handler;
	/**
	 * Built only on the first connect; later connects reuse it together with the listener and
	 * headers captured at that time.
	 */
	WebSocketClient client;

	public static final String CAN_NOT_GET_LOCATION = "can_not_get_location";
	/**
	 * Cached fix. Both values zero means no fix yet, so getPings and getTotalConnections read GPS
	 * again; a real reading of exactly 0,0 is handled the same way.
	 */
	double lat = 0, lng = 0;
	/**
	 * True from connect until disconnect. It decides whether a socket error reconnects and whether
	 * startDiscover schedules another round.
	 */
	boolean isConnect = false;
	/**
	 * Stays null until loadGameRequest succeeds or setGames is called.
	 */
	List<PBGame> games = null;

	 OnMaskDownloadCompleted onMaskCompletedListener;
	 /**
	  * getMask adds downloaded masks to this list, and a non-empty list stops any further
	  * download.
	  */
	 List<Mask> mask = new ArrayList<Mask>();
	 /**
	  * Passing a non-empty list here means a later getMask sends no request.
	  */
	 public void setMask(List<Mask> mask){
		 this.mask = mask;
	 }

	public NearbyChatService() {

	}

	@Override
	public void connect(final Context context, boolean isAutoDiscover) {
		mContext = context;
		handler = new Handler(context.getMainLooper());
		isConnect = true;
		if (isAutoDiscover)
			getPings();
		getMyBuzz();
		getTotalConnections();
		loadGameRequest();
		
		syncData();
		getMask();
		// The session id is sent as a Cookie header on the socket handshake.
		List<BasicNameValuePair> extraHeaders = new ArrayList<BasicNameValuePair>();
		extraHeaders.add(new BasicNameValuePair("Cookie", AppSession.getInstance().getSessionId()));
		// The endpoint comes from the system property "flightchat.ws_url" when set, otherwise from
		// the built-in default.
		if (client == null)
			client = new WebSocketClient(URI
					.create(System.getProperty("flightchat.ws_url", "wss://api.chatservice.example/ws/ping2buzz?subscribe-user")),
					new WebSocketClient.Listener() {

						@Override
						public void onMessage(byte[] data) {
							Log.d("NearbyChatService onMessage", "get data");
						}

						@Override
						public void onMessage(String message) {
							Log.d("Socket Recieve:", message);
							try {
								JSONObject data = new JSONObject(message);
								String type = "message";
								if (data.has("type")) {
									type = data.getString("type");
								}
								Gson gson = new Gson();
								if ("NEW_PING".equalsIgnoreCase(type)) {

									Clue clue = gson.fromJson(data.getString("ping"), Clue.class);
									onPing(clue, true);
								}

								if ("message".equalsIgnoreCase(type)) {
									ChatMessage msg = gson.fromJson(data.toString(),
											ChatMessage.class);
									// The preference flag "m" + id marks a message as delivered,
									// so a repeated frame with the same id (for example id 42, key
									// "m42") reaches onMessageRecieve only once. Nothing here
									// clears the flag.
									if(!Utils.getInstance().getPreferenceBoolean("m"+msg.getId(), mContext, false)){
										Utils.getInstance().savePreferenceBoolean("m"+msg.getId(), mContext, true);
										onMessageRecieve(context, msg);	
									}
									
								}
							} catch (Exception e) {

							}
						}

						@Override
						public void onError(Exception error) {
							error.printStackTrace();
							Log.d("NearbyChatService onError", String.valueOf(error.getLocalizedMessage()));
							if (isConnect) {
								Log.d("NearbyChatService onError", "Reconnect again");
								handler.post(new Runnable() {

									@Override
									public void run() {
										client.connect();
									}
								});
							} else {
								if (client.isConnected())
									client.disconnect();
							}
						}

						@Override
						public void onDisconnect(int code, String reason) {
							Log.d("NearbyChatService onDisconnect", "disconnected");

						}

						@Override
						public void onConnect() {
							Log.d("NearbyChatService", "connected");
						}
					}, extraHeaders);
		// Requested on every connect, including reconnects that reuse the existing client.
		getADS_FREQUENCY();
		client.connect();
	}

	/**
	 * On a missing or non-numeric "value", the exception is printed and ADS_FREQUENCY keeps its
	 * previous value.
	 */
	public void getADS_FREQUENCY() {
		WebService.getAdsFrequency(AppSession.getInstance().getUser(), new WebService.CallBack() {

			@Override
			public void onResponse(boolean isSuccess, JSONObject response, VolleyError error) {
				try {
					NearbyChatService.ADS_FREQUENCY =Integer.parseInt(response.getString("value"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});
	}

	/**
	 * A system notification is shown only when the app is in the background, or when no
	 * MainApplication instance exists. The in-app notifyNewMessage is always posted to the main
	 * handler. The notification title is a known sender's clue, or their name once revealed; for
	 * an unknown sender it is the clue carried in the message.
	 */
	protected void onMessageRecieve(final Context context, final ChatMessage msg) {
		boolean isInBackground = true;
		MainApplication application = MainApplication.getInstance();

		if (application == null)
			isInBackground = true;

		if (application != null)
			isInBackground = application.isApplicationBroughtToBackground();

		if (isInBackground) {
			User user = UserListManager.getInstance().findUser(msg.getSender().getUserID());
			String clue = "";
			if (user != null) {
				clue = user.getClue();
				if (user.isReveal())
					clue = user.getName();
			} else {
				clue = Utils.getString(msg.getSenderClue());
			}
			NotificationReceiver.createMessageNotifications(context, clue, msg.getMessage(),
					true);
		}
		handler.post(new Runnable() {

			@Override
			public void run() {
				NotiManager.getInstance().notifyNewMessage(context, msg);
			}
		});
	}

	@Override
	public void disconnect(Context context) {
		// isConnect is cleared first, so an onError raised by closing the socket does not
		// reconnect and a discovery response still in flight does not reschedule.
		isConnect = false;
		stopDiscover();
		if (client != null)
			client.disconnect();

	}

	@Override
	public int getConnectedPeople() {

		return 0;
	}

	@Override
	public void autoPing() {

	}

	@Override
	public void autoBuzz() {

	}

	@Override
	public void ping(Clue clue, final Context context) {

		if (WifiChecker.isInternetConnected(context)) {
			if (gpsTracker == null)
				gpsTracker = new GPSTracker(context);
			if (gpsTracker.canGetLocation()) {
				gpsTracker.getLogLat();
				clue.setLatitude(gpsTracker.getLatitude());
				clue.setLongitude(gpsTracker.getLongitude());
			}

			Log.d("Ping", clue.getPingID() + "");

			if (clue.getPingID() == 0) {
				WebService.sendPing(AppSession.getInstance().getUser(), clue,
						new WebService.CallBack() {

							@Override
							public void onResponse(boolean isSuccess, JSONObject response,
									VolleyError error) {
								if (!isSuccess) {
									Log.d("Ping error", Utils.getString(error.getMessage()));
								} else {
									Gson gson = new Gson();
									Clue responseClue = gson
											.fromJson(response.toString(), Clue.class);
									Log.d("Ping", responseClue.getPingID() + "");

									ClueManager clueManager = ClueManager.getInstance();
									clue.setPingID(responseClue.getPingID());
									clueManager.addClue(clue, context);
									Log.d("Ping response:", response.toString());
								}
							}
						});
			} else {
				WebService.updatePing(AppSession.getInstance().getUser(), clue,
						new WebService.CallBack() {
							@Override
							public void onResponse(boolean isSuccess, JSONObject response,
									VolleyError error) {

								if (isSuccess) {
									Gson gson = new Gson();
									Clue responseClue = gson
											.fromJson(response.toString(), Clue.class);
									ClueManager clueManager = ClueManager.getInstance();
									clueManager.addClue(responseClue, context);
									Log.d("Ping response:", response.toString());
								}
							}
						});
			}
		} else {
			NotiManager.getInstance().showNotification("No Internet Connection", context);
		}
	}

	@Override
	public boolean buzz(final Clue clue, final Context context) {
		boolean isBuzzSuccess = false;
		final Clue myClue = ClueManager.getInstance().getMyLastClue();

		if (myClue == null) {
			NotiManager.getInstance().showNotification("You have to ping first", context);
		} else if (WifiChecker.isInternetConnected(context)) {
			isBuzzSuccess = true;
			WebService.buzzAPing(AppSession.getInstance().getUser(), clue,
					new WebService.CallBack() {

						@Override
						public void onResponse(boolean isSuccess, JSONObject response,
								VolleyError error) {

							if (isSuccess) {
								MyLog.d("buzz responese:", response.toString());
								Gson gson = new Gson();
								Buzz buzz = gson.fromJson(response.toString(), Buzz.class);
								// The buzz target gets the clue's three-word text. The buzz id is
								// stored on the clue's user, where reveal and cancelBuzz later
								// read it.
								buzz.getTo().setClue(clue.getThreeWordsString());
								clue.getUser().setBuzzID(buzz.getId());
								UserListManager.getInstance().updateBuzz(context, buzz);
							}

						}
					});

		} else {
			NotiManager.getInstance().showNotification("No Internet Connection", context);
		}

		return isBuzzSuccess;
	}

	@Override
	public void reveal(User receiver, final Context context) {
		WebService.reveal(AppSession.getInstance().getUser(), receiver.getBuzzID() + "",
				new WebService.CallBack() {
					@Override
					public void onResponse(boolean isSuccess, JSONObject response,
							VolleyError error) {
						if (isSuccess) {
							MyLog.d(TAG, "Reveal responese:" + response.toString());
						} else {
							if (error != null && error.getMessage() != null)
								MyLog.d(TAG, "Reveal error" + error.getMessage());
						}
					}
				});
		WebService.getProfile(AppSession.getInstance().getUser(), receiver.getUserID(),
				new WebService.CallBack() {

					@Override
					public void onResponse(boolean isSuccess, JSONObject response,
							VolleyError error) {

					}
				});
	}

	@Override
	public void cancelBuzz(final User receiver, final Context context) {
		WebService.cancelUser(AppSession.getInstance().getUser(), receiver.getBuzzID() + "",
				new WebService.CallBack() {
					@Override
					public void onResponse(boolean isSuccess, JSONObject response,
							VolleyError error) {
						if (isSuccess) {
							MyLog.d("cancelUser", response.toString());
						} else {
							if (error != null && error.getMessage() != null)
								MyLog.d("cancelUser", error.getMessage());
						}
					}
				});
	}

	@Override
	public boolean isNearByMode() {
		return true;
	}

	@Override
	public void deleteConversation(final User user, final Context context) {
		if (user != null)
			WebService.deleteConversation(AppSession.getInstance().getUser(), user.getUserID()
					+ "", new WebService.CallBack() {

				@Override
				public void onResponse(boolean isSuccess, JSONObject response, VolleyError error) {
					if (isSuccess) {
						user.setLastMessage("");
						UserListManager.getInstance().remove(mContext, user);
						MyLog.d("deleteConversation", response.toString());
					} else {
						if (error != null && error.getMessage() != null)
							MyLog.d("deleteConversation", error.getMessage());
					}
				}
			});

	}

	@Override
	public void blockUser(final User receiver, final Context context) {
		WebService.blockUser(AppSession.getInstance().getUser(), receiver.getUserID(),
				new WebService.CallBack() {
					@Override
					public void onResponse(boolean isSuccess, JSONObject response,
							VolleyError error) {
						if (isSuccess) {
							MyLog.d("blockUser", response.toString());
						} else {
							if (error != null && error.getMessage() != null)
								MyLog.d("blockUser", error.getMessage());
						}
						UserListManager.getInstance().blockUser(context, receiver);
					}
				});
	}

	@Override
	public void sendMessage(final ChatMessage message, String receiverID, final Context context,
			final OnActionCallback callBack) {
		WebService.sendMessage(context, AppSession.getInstance().getUser(), message, receiverID,
				new WebService.CallBack() {

					@Override
					public void onResponse(boolean isSuccess, JSONObject response,
							VolleyError error) {
						if (isSuccess) {
							MyLog.d("Send Message:", response.toString());
							Gson gson = new Gson();
							try {
								ChatMessage responseMessage = gson.fromJson(response.toString(),
										ChatMessage.class);
								message.setAttachUrl(responseMessage.getAttachUrl());
								message.setGameRequest(responseMessage.getGameRequest());
								message.setId(responseMessage.getId());

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (callBack != null) {
							callBack.onActionFinished();
						}
					}
				});
	}

	/**
	 * Returns without a request when location is disabled or the fix reads 0,0. Each returned
	 * element goes through onPing with fromSocket false; a parse error stops the loop, and the
	 * pings before it are kept.
	 */
	public void getPings() {
		MyLog.d(TAG, "Start listen to Ping");
		if (lng == 0 && lat == 0) {
			MyLog.v("GET_LOCATION", "GET LOCATION");
			boolean isLocationEnable = GPSTracker.isLocationEnabled(mContext);
			if (!isLocationEnable)
				return;
			GPSTracker gps = new GPSTracker(mContext);
			gps.getLogLat();
			lat = gps.getLatitude();
			lng = gps.getLongitude();
			gps.stopUsingGPS();
			if (lat == 0 && lng == 0)
				return;
		}
		WebService.getNearbyPings(AppSession.getInstance().getUser(), lat, lng,
				new WebService.CallBackArray() {

					@Override
					public void onResponse(boolean isSuccess, JSONArray response, VolleyError error) {
						if (isSuccess) {
							MyLog.d("getNearbyPings:", response.toString());
							Gson gson = new Gson();
							try {
								int length = response.length();
								for (int i = 0; i < length; i++) {
									Clue clue = gson.fromJson(response.getString(i), Clue.class);
									onPing(clue, false);

								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							if (error.getMessage() != null)
								MyLog.d("getNearbyPings:", error.getMessage());
						}
					}
				});

	}
	/**
	 * Downloads only while the list is empty. The listener fires after every response, successful
	 * or not, and a parse error keeps the masks added before the failing element.
	 */
	public void getMask(){
		if(this.mask.size()<=0){
		WebService.getMask(AppSession.getInstance().getUser(), new WebService.CallBackArray() {
			
			@Override
			public void onResponse(boolean isSuccess, JSONArray response,
					VolleyError error) {
				if(isSuccess){
					MyLog.d("getMask", response.toString());
					Gson gson = new Gson();
					try {
						for (int i = 0; i < response.length(); i++) {
							Mask m = gson.fromJson(response
									.getString(i), Mask.class);
							mask.add(m);
						}
					} catch (Exception ex) {
						
					}
				}
				if(onMaskCompletedListener!=null)
					onMaskCompletedListener.onMaskDownloadCompleted();
			}
		});	
		}
	}

	/**
	 * resetSync runs before the first page is requested. Each page's buzzes go to updateBuzz, and
	 * the "next" link is followed through nextBuzz.
	 */
	public void getMyBuzz() {
		UserListManager.getInstance().resetSync();
		WebService.getMyBuzz(AppSession.getInstance().getUser(), new WebService.CallBack() {
			@Override
			public void onResponse(boolean isSuccess, JSONObject response, VolleyError error) {
				if (isSuccess) {
					MyLog.d("Buzz Reponse:", response.toString());
					Gson gson = new Gson();
					try {
						JSONArray arr = response.getJSONArray("results");
						for (int i = 0; i < arr.length(); i++) {
							MyLog.d(TAG, "Get A Buzz");
							Buzz buzz = gson.fromJson(arr.getString(i), Buzz.class);
							UserListManager.getInstance().updateBuzz(mContext, buzz);
						}
					} catch (Exception ex) {

					}
					try {
						if (response.has("next") && response.get("next") != null)
							nextBuzz(response.getString("next"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});
	}

	/**
	 * Follows the pagination chain one page per callback. A JSON null under "next" arrives here as
	 * the text "null", which ends the chain, as does an empty or null link.
	 */
	public void nextBuzz(String nextUrl) {
		if (nextUrl != null && nextUrl.length() > 0 && !"null".equalsIgnoreCase(nextUrl)) {
			MyLog.d("nextBuzz", nextUrl);
			WebService.getMyBuzz(AppSession.getInstance().getUser(), nextUrl,
					new WebService.CallBack() {
						@Override
						public void onResponse(boolean isSuccess, JSONObject response,
								VolleyError error) {
							if (isSuccess) {
								MyLog.d("Next Buzz Reponse:", response.toString());
								Gson gson = new Gson();
								try {
									JSONArray arr = response.getJSONArray("results");
									for (int i = 0; i < arr.length(); i++) {
										MyLog.d(TAG, "Get A Buzz");
										Buzz buzz = gson.fromJson(arr.getString(i), Buzz.class);
										UserListManager.getInstance().updateBuzz(mContext, buzz);
									}
								} catch (Exception ex) {

								}
								try {
									if (response.has("next") && response.get("next") != null)
										nextBuzz(response.getString("next"));
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}
					});
		}
	}

	/**
	 * Example of the counter kept under "c" + ping id. A socket ping seen for the first time has
	 * count 0 and passes, storing 1. A second socket copy with no third word has count 1 and is
	 * dropped. The same copy with a third word passes and stores 2, and any later socket copy is
	 * dropped. Pings from the nearby list always pass and still raise the count.
	 */
	public void onPing(Clue clue, boolean fromSocket) {
		// Socket pings are skipped once seen twice, or once while still lacking a third word
		int totalClueAppear = Utils.getInstance().getPreferenceInt("c" + clue.getPingID(), mContext, 0);
		if (totalClueAppear >= 2 && fromSocket)
			return;
		if (totalClueAppear == 1
				&& (clue.getThirdWord() == null || clue.getThirdWord().length() == 0)
				&& fromSocket)
			return;
		totalClueAppear++;
		Utils.getInstance().savePreferenceInt("c" + clue.getPingID(), mContext, totalClueAppear);
		ClueManager clueManager = ClueManager.getInstance();
		String senderID = clue.getUser().getUserID();
		String myID = Utils.getString(AppSession.getInstance().getUser().getUserID());
		// The user's own pings are never added. For others, the sender parsed from JSON is
		// replaced by the instance UserListManager already holds, when there is one.
		if (!myID.equalsIgnoreCase(senderID)) {
			User user = UserListManager.getInstance().findUser(senderID);
			if (user != null)
				clue.setUser(user);
			clueManager.addClue(clue, mContext);
		}

	}

	@Override
	public void refreshBuzz() {
		getMyBuzz();
	}

	@Override
	public void getMessages(User friend, int start, final OnMessageCallBack callBack) {

		WebService.getMessages(AppSession.getInstance().getUser(), friend, start,
				new WebService.CallBack() {

					@Override
					public void onResponse(boolean isSuccess, JSONObject response,
							VolleyError error) {
						if (isSuccess) {
							MyLog.d("getMessages", response.toString());
							Gson gson = new Gson();

							MessageResponse messageResponse = gson.fromJson(response.toString(),
									MessageResponse.class);
							if (messageResponse == null || messageResponse.getMessages() == null) {
								callBack.onMessagesRecieves(null, 0);
							} else
								callBack.onMessagesRecieves(Arrays.asList(messageResponse.getMessages()),
										messageResponse.getStart());

						} else {
							callBack.onMessagesRecieves(null, 0);
						}
					}
				});

	}

	/**
	 * Every path that cannot start a request broadcasts DISCOVER_FINISHED and schedules another
	 * attempt in 30 seconds. This applies to no internet, and to location disabled or a 0,0 fix,
	 * where CAN_NOT_GET_LOCATION is also set. These paths schedule the retry without checking
	 * isConnect.
	 */
	public void getTotalConnections() {
		MyLog.v(TAG, "DISCOVER");
		Intent bcIntent = new Intent("com.dalvirel.ping2buzz.backend");
		if (!WifiChecker.isInternetConnected(mContext)) {
			bcIntent.putExtra("TYPE", P2BService.DISCOVER_FINISHED);
			reDiscover();
			mContext.sendBroadcast(bcIntent);
		} else if (lng == 0 && lat == 0) {
			MyLog.v("GET_LOCATION", "GET LOCATION");
			boolean isLocationEnable = GPSTracker.isLocationEnabled(mContext);
			if (isLocationEnable) {
				GPSTracker gps = new GPSTracker(mContext);
				gps.getLogLat();
				lat = gps.getLatitude();
				lng = gps.getLongitude();
				gps.stopUsingGPS();
				if (lat == 0 && lng == 0) {
					MyLog.v(TAG, "CAN NOT GET LOCATION");
					bcIntent.putExtra("TYPE", P2BService.DISCOVER_FINISHED);
					bcIntent.putExtra(CAN_NOT_GET_LOCATION, true);
					reDiscover();
					mContext.sendBroadcast(bcIntent);
				} else {
					startDiscover(lat, lng);
				}
			} else {
				bcIntent.putExtra("TYPE", P2BService.DISCOVER_FINISHED);
				bcIntent.putExtra(CAN_NOT_GET_LOCATION, true);
				reDiscover();
				mContext.sendBroadcast(bcIntent);
			}
		} else {
			startDiscover(lat, lng);
		}

	}

	/**
	 * On success, "count" is parsed into the total connection count and DISCOVER_FINISHED is
	 * broadcast. The next round is scheduled only while isConnect is true, whether or not the
	 * request succeeded.
	 */
	private void startDiscover(double latitude, double longitude) {

		WebService.getOnlineUsers(AppSession.getInstance().getUser(), latitude, longitude,
				new WebService.CallBack() {

					@Override
					public void onResponse(boolean isSuccess, JSONObject response,
							VolleyError error) {
						if (isSuccess) {
							MyLog.d("response", response.toString());
							try {
								String count = response.getString("count");
								int totalConnect = Integer.parseInt(count);
								UserListManager.getInstance().setTotalConnection(totalConnect);
								Intent bcIntent = new Intent("com.dalvirel.ping2buzz.backend");
								bcIntent.putExtra("TYPE", P2BService.DISCOVER_FINISHED);
								mContext.sendBroadcast(bcIntent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (isConnect)
							reDiscover();
					}
				});
	}

	/**
	 * 30000 ms gives one getTotalConnections call every 30 seconds. Each call posts a single
	 * delayed run of the same runnable.
	 */
	private void reDiscover() {
		MyLog.v(TAG, "REDISCOVER");
		if (discoverRunnable == null)
			discoverRunnable = new Runnable() {

				@Override
				public void run() {
					getTotalConnections();
				}
			};
		discoverHandler.postDelayed(discoverRunnable, 30000);
	}

	/**
	 * Removes only a pending run. A response already in flight is stopped from rescheduling by
	 * isConnect being false.
	 */
	private void stopDiscover() {
		MyLog.v(TAG, "STOP DISCOVER");
		discoverHandler.removeCallbacks(discoverRunnable);
	}

	/**
	 * Always asks for the "en" game list. On success it replaces games with a new list and skips
	 * elements that fail to parse; on failure the previous list stays.
	 */
	public void loadGameRequest() {
		WebService.requestGames(AppSession.getInstance().getUser(), "en",
				new WebService.CallBackArray() {

					@Override
					public void onResponse(boolean isSuccess, JSONArray response, VolleyError error) {
						if (isSuccess && response != null) {
							MyLog.d("requestGames", response.toString());
							Gson gson = new Gson();
							games = new ArrayList<PBGame>();
							for (int i = 0; i < response.length(); i++) {
								try {
									games.add(gson.fromJson(response.getString(i), PBGame.class));
								} catch (Exception ex) {

								}
							}
						}
					}
				});
	}

	@Override
	public boolean isSupportGame() {
		return true;
	}

	@Override
	public List<PBGame> getGames() {
		return games;
	}

	/**
	 * Builds one upload from the stored contacts: ids of accepted users, plus their messages not
	 * yet synced, with dates formatted as yyyy-MM-dd HH:mm:ss and the local id sent as temp_id.
	 * When the server answers success true, every loaded message of those users is marked synced
	 * and saved, including ones that were already synced. getMyBuzz runs after every response, so
	 * a connect requests the buzz list again once the sync finishes.
	 */
	public void syncData() {
		List<Contact> contacts = DatabaseUtil.loadAllContact(mContext);
		final List<ChatMessage> listMessage = new ArrayList<ChatMessage>();
		try {
			JSONArray userIDs = new JSONArray();
			JSONArray messages = new JSONArray();

			for (Contact contact : contacts) {
				// Only contacts of type 1 are handled, and their detail is cast to User.
				if (contact.getType() == 1) {
					User user = (User) contact.getDetail();
					if (user.isAccepted()) {
						userIDs.put(user.getUserID());
						List<ChatMessage> msgs = DatabaseUtil
								.loadHistoryMessages(mContext, contact);
						listMessage.addAll(msgs);
						for (ChatMessage msg : msgs) {
							if (!msg.isSync()) {
								JSONObject jsonMsg = new JSONObject();
								jsonMsg.put("date", DateTimeUtils.formatDateTime(msg.getTime(),
										"yyyy-MM-dd HH:mm:ss"));
								jsonMsg.put("from", msg.getSenderId());
								jsonMsg.put("to", msg.getToContact());
								jsonMsg.put("message", msg.getMessage());
								jsonMsg.put("temp_id", msg.getMsgId());
								messages.put(jsonMsg);
							}
						}
					}
				}
			}

			JSONObject param = new JSONObject();
			param.put("users", userIDs);
			param.put("messages", messages);

			WebService.syncData(AppSession.getInstance().getUser(), param,
					new WebService.CallBack() {

						@Override
						public void onResponse(boolean isSuccess, JSONObject response,
								VolleyError error) {
							try {
								if (isSuccess) {
									if (response.has("success")
											&& response.getBoolean("success")) {
										for (ChatMessage msg : listMessage) {
											msg.setSync(true);
											DatabaseUtil.updateMessage(mContext, msg);
										}
									}
								}

							} catch (Exception ex) {

							}

							getMyBuzz();
						}
					});
		} catch (Exception ex) {

		}

	}

	@Override
	public void setGames(List<PBGame> _games) {
		this.games = _games;
	}

	@Override
	public List<Mask> getMasks() {
		return mask;
	}

	@Override
	public void setOnMaskDownloadCompleted(
			OnMaskDownloadCompleted onMaskListener) {
		this.onMaskCompletedListener = onMaskListener;
	}

	/**
	 * Gson target for the getMessages response: "start" is the paging offset passed to the
	 * callback, and "results" holds the messages.
	 */
	public class MessageResponse {

		@SerializedName("start")
		int start;

		@SerializedName("results")
		ChatMessage[] messages;

		public int getStart() {
			return start;
		}

		public void setStart(int start) {
			this.start = start;
		}

		public ChatMessage[] getMessages() {
			return messages;
		}

		public void setMessages(ChatMessage[] messages) {
			this.messages = messages;
		}

	}

}
