/*
 * Runs a falling-card display of incoming clues. Clues queue in listClue, and a handler tick on
 * the main looper takes the next one, binds it into one of a fixed, reused set of card views, and
 * animates that view down the screen while fading it out. Each tick reschedules itself after about
 * the time a card needs to fall its own height plus 50 px, so the cards follow one another in a
 * column; some ticks drop the ads view instead. listDisplayingClue holds the card slots still
 * falling, which pause() freezes and resume() restarts over the distance left. addClue ignores
 * clues until setReady(true), and the view array, setMainView and setHeight supply the cards, the
 * empty-state views and the fall length.
 */
package com.dalvirel.controller;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvirel.model.AppSession;
import com.dalvirel.fragment.BuzzActionFragment;
import com.dalvirel.model.Clue;
import com.dalvirel.ping2buzz.MainActivity;
import com.dalvirel.service.NearbyChatService;
import com.dalvirel.service.P2BService;
import com.dalvirel.util.ImageUtils;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.Utils;
import com.quamedor.flightchat.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ClueManager {
	/**
	 * Queue of clues to show. A clue whose display time is already above zero is dropped when the
	 * tick reaches it again.
	 */
	private List<Clue> listClue = new ArrayList<Clue>();
	/**
	 * Kept parallel to listClue: addClue appends a 0 for each clue, and removeClue removes at the
	 * same position.
	 */
	private List<Integer> listClueDisplayNo = new ArrayList<Integer>();
	/**
	 * Indexes into arrayViewGroups of cards still falling, oldest first. An entry is added when a
	 * fall starts, and each end listener removes the head, so entries leave in the order they came
	 * in.
	 */
	private List<Integer> listDisplayingClue = new ArrayList<Integer>();
	private final int MAX_REPEATNO = 0;
	private Handler mHandler;
	/**
	 * Advanced on each scheduled tick. It is taken modulo the view count to choose the card slot
	 * and modulo the queue size to choose the clue.
	 */
	private int mViewPosition = 0;
	/**
	 * Length in ms of a full fall, from above the screen down to dropDownLength.
	 */
	private final int ANIMATIONDURATION = 16000;
	private boolean isStart = false;
	/**
	 * Alpha is animated linearly from 1.5 to 0, so the animated value stays above 1.0 for the
	 * first third of the fall, about 5333 ms.
	 */
	private final float START_ALPHA = 1.5f;
	private OnClueListener listener;
	private static ClueManager clueManager;
	/**
	 * Set false whenever a tick runs, and set true once no clue is queued or falling, or on
	 * destroy().
	 */
	public static boolean isStopAbsolutely = true;
	/**
	 * Start offset above the screen. It is worked out from the first view shown and reused for all
	 * later cards and for the ads view.
	 */
	private int defaultDistance = -1;
	int[] defaultLocation = new int[2];
	private View mainView;

	private ImageView imvSearch, imvArrowDown;
	private LinearLayout llConnectingYou, llEmptyText, llPingTwoClues,
			llPingOneClue;
	/**
	 * Card slot and clue position chosen by the latest tick.
	 */
	private int index = 0, position = 0;

	private int height = 0;
	/**
	 * Translation where a fall ends: the height given to setHeight less 50 px, so 1050 gives 1000.
	 * The delay math divides by this value.
	 */
	private int dropDownLength;

	public ViewGroup getAdsView() {
		return adsView;
	}

	public void setAdsView(ViewGroup adsView) {
		this.adsView = adsView;
	}

	ViewGroup adsView;

	public void setHeight(int mHeight) {
		this.height = mHeight;
		dropDownLength = getHeight() - 50;
	}

	public int getHeight() {
		return height;
	}

	private boolean isPause = false;
	private boolean isReady = false;
	/**
	 * Extra wait added after each clue card before the next tick.
	 */
	int firstDelay = 500;
	private Clue myLastClue;
	Context mContext;
	/**
	 * Starts at 1, so the first tick tests 2 against the ads frequency.
	 */
	int totalPing = 1;

	/**
	 * Installs a runnable with an empty body, so ticks posted by this instance do nothing.
	 * mRunnable is always null at this point because the field has no initializer.
	 */
	public ClueManager(ViewGroup[] arrayViewGroups) {
		this.arrayViewGroups = arrayViewGroups;
		if (mRunnable == null) {
			mRunnable = new Runnable() {
				@Override
				public void run() {

				}
			};
		}

	}

	/**
	 * Used by getInstance(); its runnable runs displayAnimationClue() on each tick.
	 */
	public ClueManager() {
		mRunnable = new Runnable() {
			@Override
			public void run() {
				displayAnimationClue();
			}
		};

	}

	private Runnable mRunnable;

	private ViewGroup[] arrayViewGroups;

	private int delay;

	/**
	 * One tick. It stops the display when the queue is empty or the display is not started.
	 * Otherwise it shows the ads view on every ADS_FREQUENCY-th tick, or else skips or shows the
	 * clue at the current position, and then schedules the next tick unless paused.
	 */
	private void displayAnimationClue() {
		index = mViewPosition;
		position = mViewPosition;
		isStopAbsolutely = false;
		if (listClue.size() <= 0 || !isStart) {
			stop();
		} else {
			totalPing++;
			if (totalPing % NearbyChatService.ADS_FREQUENCY == 0) {
				adsView.setVisibility(View.VISIBLE);
				int viewHeight = adsView.getHeight();
				adsView.getLocationOnScreen(defaultLocation);

				if (defaultDistance < 0) {
					// Shifts the view up by its height plus its current screen top, which puts it
					// just above the screen: height 120 and top 300 give -420.
					defaultDistance = -viewHeight - defaultLocation[1];
				}
				adsView.setTranslationY(defaultDistance);
				adsView.getLocationOnScreen(defaultLocation);
				adsView.setAlpha(START_ALPHA);
				adsView.animate().translationY(dropDownLength)
						.setDuration(ANIMATIONDURATION)
						.setInterpolator(new LinearInterpolator()).alpha(0.0f)
						.setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								adsView.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}
						});

				if (isPause) {
					mHandler.removeCallbacks(mRunnable);
				} else {
					mViewPosition = mViewPosition + 1;
					// Time to fall the ad's height plus 50 px at dropDownLength px per 16000 ms;
					// dropDownLength 1000 and height 150 give 3200 ms. The ad tick takes no clue;
					// only mViewPosition moves on.
					delay = Math
							.round(ANIMATIONDURATION
									/ (float) dropDownLength
									* (adsView.getHeight() + 50));
					mHandler.postDelayed(mRunnable, delay);
				}
			} else {

				// keep index of arrayViewGroups is array index
				index = mViewPosition >= arrayViewGroups.length ? mViewPosition
						% arrayViewGroups.length
						: mViewPosition;

				// keep position of mViewPosition is runnable index
				position = mViewPosition >= listClue.size() ? mViewPosition
						% listClue.size() : mViewPosition;

				// With 3 card views, 2 clues and mViewPosition 4, index is 1 and position is 0.
				final Clue clue = listClue.get(position);

				if (clue.getDisplayTime() > 0) { // already displayed: drop it
													// and move on
					listClue.remove(clue);
					// mViewPosition is not advanced, so the next tick, posted with no delay, reads
					// the clue that shifted into this position. If the queue is now empty, that
					// tick calls stop().
					mHandler.post(mRunnable);

				} else {
					// The slot last held another clue, so each child's visibility, background,
					// image and text is set again below.
					arrayViewGroups[index].setVisibility(View.VISIBLE);
					int viewHeight = arrayViewGroups[index].getHeight();
					MyLog.d("clueHeight","" + viewHeight);

					arrayViewGroups[index].getLocationOnScreen(defaultLocation);
					if (defaultDistance < 0) {
						defaultDistance = -viewHeight - defaultLocation[1];
					}

					MyLog.d("defaultLocation[1]","" + defaultLocation[1]);
					MyLog.d("defaultDistance","" + defaultDistance);

					arrayViewGroups[index].setTranslationY(defaultDistance);
					arrayViewGroups[index]
							.getLocationOnScreen(defaultLocation);

					// This click listener is attached again on every pass, replacing any listener
					// set before on that child; a tap buzzes the clue and opens the game choice.
					arrayViewGroups[index].getChildAt(1)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (P2BService.getInstance().getChatService().buzz(clue, v.getContext()))
										new BuzzActionFragment(MainActivity.getInstance(), clue).show();
								}
							});

					// alpha will be set 0 when we call animate().alpha(0.0f)
					// the animation will return: animation end
					// at the animationend, we will remove an element from
					// listDisplayingClue
					arrayViewGroups[index].setAlpha(START_ALPHA);
					arrayViewGroups[index].getChildAt(0).setVisibility(
							View.VISIBLE);
					arrayViewGroups[index].getChildAt(1).setVisibility(
							View.VISIBLE);
					arrayViewGroups[index].getChildAt(2).setVisibility(
							View.VISIBLE);
					arrayViewGroups[index].getChildAt(3).setVisibility(
							View.VISIBLE);

					// Clears any background left on the tap target, and hides child 4, the buzzed
					// mark, resetting its image.
					arrayViewGroups[index].getChildAt(1).setBackgroundColor(0);
					arrayViewGroups[index].getChildAt(4)
							.setVisibility(View.GONE);
					((ImageView) arrayViewGroups[index].getChildAt(4))
							.setImageResource(R.drawable.buzzed);

					// The clue is stored on the card's tag and the slot index on children 0 and 1,
					// for code that reads the views later.
					arrayViewGroups[index].setTag(clue);
					arrayViewGroups[index].getChildAt(0).setTag(index);
					arrayViewGroups[index].getChildAt(1).setTag(index);

					LinearLayout llCluesRoom = (LinearLayout) arrayViewGroups[index]
							.getChildAt(3);

					((TextView) llCluesRoom.getChildAt(0)).setText(clue
							.getFirstTwoWordsString());
					// A rooms row left at alpha 0 is made visible again.
					if (llCluesRoom.getAlpha() == 0) {
						MyLog.d("value index", clue.getFirstTwoWordsString()
								+ " " + index + " alpha = 0");
						llCluesRoom.setAlpha(1.0f);
					}

					// An empty third word hides the second line instead of showing blank text.
					if (listClue.get(position).getThirdWord().isEmpty()) {
						((TextView) llCluesRoom.getChildAt(1))
								.setVisibility(View.INVISIBLE);
					} else {
						((TextView) llCluesRoom.getChildAt(1)).setText(clue
								.getThirdWord());
						((TextView) llCluesRoom.getChildAt(1))
								.setVisibility(View.VISIBLE);
					}

					// Both branches set the buzz background. With no mask object, avatar child 1
					// gets the built-in eye mask; otherwise ImageLoader loads getMask() into it.
					if (clue.getUser() != null
							&& !clue.getUser()
									.getUserID()
									.equalsIgnoreCase(
											AppSession.getInstance().getUser()
													.getUserID())) {
						arrayViewGroups[index].getChildAt(0)
								.setBackgroundResource(R.drawable.buzz);

						if (clue.getMaskObj() == null) {
							((ImageView) ((RelativeLayout) arrayViewGroups[index]
									.getChildAt(0)).getChildAt(1))
									.setImageResource(R.drawable.eye_mask);
						} else {
							((RelativeLayout) arrayViewGroups[index]
									.getChildAt(0)).getChildAt(1).setVisibility(
									View.VISIBLE);
							ImageView openedEyeImage = (ImageView) ((RelativeLayout) arrayViewGroups[index]
									.getChildAt(0)).getChildAt(1);
							ImageLoader.getInstance().displayImage(
									clue.getMaskObj().getMask(),
									openedEyeImage, ImageUtils.options);
						}

					} else {
						arrayViewGroups[index].getChildAt(0)
								.setBackgroundResource(R.drawable.buzz);

						if (clue.getMaskObj() == null) {
							((ImageView) ((RelativeLayout) arrayViewGroups[index]
									.getChildAt(0)).getChildAt(1))
									.setImageResource(R.drawable.eye_mask);
						} else {
							((RelativeLayout) arrayViewGroups[index]
									.getChildAt(0)).getChildAt(1).setVisibility(
									View.VISIBLE);
							ImageView openedEyeImage = (ImageView) ((RelativeLayout) arrayViewGroups[index]
									.getChildAt(0)).getChildAt(1);
							ImageLoader.getInstance().displayImage(
									clue.getMaskObj().getMask(),
									openedEyeImage, ImageUtils.options);
						}
					}

					// star badge only for other users with 3 stars
					if (clue.getUser() != null
							&& clue.getUser().getStar() == 3
							&& !clue.getUser()
									.getUserID()
									.equalsIgnoreCase(
											AppSession.getInstance().getUser()
													.getUserID())) {
						((RelativeLayout) arrayViewGroups[index].getChildAt(0))
								.getChildAt(0).setVisibility(View.VISIBLE);
					} else {
						((RelativeLayout) arrayViewGroups[index].getChildAt(0))
								.getChildAt(0).setVisibility(View.INVISIBLE);
					}

					// Hides the empty, searching and connecting views. setMainView must have run
					// first, or these fields are null.
					llEmptyText.setVisibility(View.GONE);
					imvArrowDown.setVisibility(View.GONE);
					imvSearch.clearAnimation();
					imvSearch.setVisibility(View.GONE);
					llConnectingYou.setVisibility(View.GONE);

					// Falls from defaultDistance to dropDownLength over 16000 ms at constant speed
					// while fading out.
					arrayViewGroups[index].animate()
							.translationY(dropDownLength).setDuration(ANIMATIONDURATION)
							.setInterpolator(new LinearInterpolator())
							.alpha(0.0f)
							.setListener(new Animator.AnimatorListener() {

								@Override
								public void onAnimationStart(Animator animation) {

								}

								@Override
								public void onAnimationRepeat(Animator animation) {

								}

								@Override
								public void onAnimationEnd(Animator animation) {
									// Removes the oldest entry. Falls end in the order they
									// started because each one runs at the same speed.
									listDisplayingClue.remove(0);
									if (listClue.size() <= 0
											&& listDisplayingClue.size() <= 0) {
										isStopAbsolutely = true;
										if (llPingTwoClues.getVisibility() != View.VISIBLE) {

										}
									}
								}

								@Override
								public void onAnimationCancel(Animator animation) {

								}
							});

					// Recorded once the fall has begun. The display time is raised so this clue is
					// dropped when its position comes round again.
					listDisplayingClue.add(index);
					clue.increaseDisplayTime();

					if (isPause) {
						mHandler.removeCallbacks(mRunnable);
					} else {
						mViewPosition = mViewPosition + 1;
						// dropDownLength 1000 and card height 150 give 16000/1000*200 = 3200 ms.
						// Adding firstDelay makes the next tick 3700 ms later.
						delay = Math
								.round(ANIMATIONDURATION
										/ (float) dropDownLength
										* (arrayViewGroups[index].getHeight() + 50));

						MyLog.d("delay", "" + delay);
						mHandler.postDelayed(mRunnable, delay + firstDelay);
						firstDelay = 500;
					}
				}
			}
		}

	}

	/**
	 * Created on first call with the ticking runnable; later calls return the same instance.
	 */
	public static ClueManager getInstance() {
		if (clueManager == null) {
			clueManager = new ClueManager();
		}
		return clueManager;
	}

	/**
	 * Keeps the context that setMyLastClue and a fresh start from resume() use. An empty stored
	 * string leaves myLastClue as it was.
	 */
	public void load(Context context) {
		mContext = context;
		String data = Utils.getInstance().getPreferenceString(MY_LAST_CLUE,
				mContext, "");
		if (data.length() > 0) {
			Gson gson = new Gson();
			myLastClue = gson.fromJson(data, Clue.class);
		}
	}

	/**
	 * Ignored until setReady(true). Once views are set, start() begins ticking; a display already
	 * running picks the clue up on a later tick.
	 */
	public void addClue(Clue clue, final Context mContext) {
		if (isReady) {
			listClue.add(clue);
			listClueDisplayNo.add(0);
			MyLog.v("CLUE", "ADD CLUE");
			if (arrayViewGroups != null && arrayViewGroups.length > 0) {
				start(mContext);
			}
		}

	}

	/**
	 * Removes at the same index from both parallel lists; an out-of-range index throws
	 * IndexOutOfBoundsException.
	 */
	public void removeClue(int position) {
		listClue.remove(position);
		listClueDisplayNo.remove(position);
	}

	/**
	 * With no clue view displaying, there is nothing to carry on and it starts as start() does.
	 */
	public void resume() {
		if (listDisplayingClue.isEmpty()) {
			start(mContext);
			return;
		}
		isPause = false;
		isStart = true;
		int[] lastClueLocation = new int[2];

		// The newest falling card, used below to time the next tick.
		int lastClueViewPosition = listDisplayingClue.get(listDisplayingClue
				.size() - 1);
		arrayViewGroups[lastClueViewPosition]
				.getLocationOnScreen(lastClueLocation);
		int lastClueHeight = arrayViewGroups[lastClueViewPosition].getHeight();
		MyLog.v("CLUE_HEIGHT", Integer.toString(lastClueHeight));
		MyLog.v("DROPDOWN_LENGTH", Integer.toString(dropDownLength));

		for (Integer i : listDisplayingClue) {
			int[] location = new int[2];
			arrayViewGroups[i].getLocationOnScreen(location);
			// Each card resumes from where pause() left it, at the same speed. dropDownLength 1000
			// and translation 400 leave 600 px, which is 9600 ms.
			int remainLength = dropDownLength
					- Math.round(arrayViewGroups[i].getTranslationY());
			MyLog.v("REMAIN_LENGTH", Integer.toString(remainLength));
			int remainTime = Math
					.round((remainLength) / (float) dropDownLength
							* ANIMATIONDURATION);
			MyLog.v("REMAIN_TIME", Integer.toString(remainTime));
			// Alpha now fades from its frozen value to 0 over that remaining time.
			arrayViewGroups[i].animate().translationY(dropDownLength)
					.setDuration(remainTime)
					.setInterpolator(new LinearInterpolator()).alpha(0)
					.setListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// Besides removing the head, this listener shows the empty text once
							// nothing is queued or falling, unless a ping-clues view is visible.
							listDisplayingClue.remove(0);
							if (listClue.size() <= 0
									&& listDisplayingClue.size() <= 0) {
								isStopAbsolutely = true;
								if ((llPingOneClue == null || llPingOneClue.getVisibility() != View.VISIBLE)
										&& llPingTwoClues.getVisibility() != View.VISIBLE) {
									llEmptyText.setVisibility(View.VISIBLE);
								}
							}

						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}
					});
		}
		// The next tick is scaled by what the newest view still has to fall of its height plus
		// 50 px, using the last computed delay.
		int newDelay = Math.round((float) (lastClueHeight + 50 - (lastClueLocation[1] + lastClueHeight))
				/ (lastClueHeight + 50) * delay);
		// Worked: height 150 and a bottom at 100 px give (200-100)/200 = 0.5 of a 3200 ms delay,
		// so 1600 ms. A bottom below 200 px gives a negative delay.
		mHandler.postDelayed(mRunnable, newDelay);

	}

	/**
	 * Clears isStart and sets isPause, removes the pending tick, then freezes each falling card.
	 */
	public void pause() {
		MyLog.v("CLUE MANAGER", "PAUSE");
		isStart = false;
		isPause = true;
		if (mHandler != null && mRunnable != null) {
			MyLog.d("TomB", "remove thread");
			mHandler.removeCallbacks(mRunnable);
		}
		// Cancelling leaves each view where it stopped; resume() reads those on-screen positions
		// to work out what distance is left. The end listener is dropped first, as cancel fires it
		// and it would take the view out of listDisplayingClue.
		for (Integer i : listDisplayingClue) {
			int[] location = new int[2];
			arrayViewGroups[i].animate().setListener(null).cancel();
			arrayViewGroups[i].getLocationOnScreen(location);
			MyLog.v("POSITION", Integer.toString(location[1]
					+ arrayViewGroups[i].getHeight()));
		}
	}

	/**
	 * The next start shows from the first slot and clue.
	 */
	private void resetConfig() {
		mViewPosition = 0;
	}

	/**
	 * With an empty queue it only clears isStart and resets the position. Otherwise, if not
	 * already started, it creates the main-looper handler once, removes any pending tick and posts
	 * one at once. While already started it does nothing.
	 */
	public void start(Context mContext) {
		MyLog.v("CLUEMANAGER", "START");
		isPause = false;

		if (listClue.size() == 0) {
			MyLog.d("Clue", "list clue == 0");
			isStart = false;
			resetConfig();
		} else if (!isStart) {
			MyLog.d("Clue", "not start");
			if (mHandler == null) {
				mHandler = new Handler(Looper.getMainLooper());
			}
			isStart = true;
			mHandler.removeCallbacks(mRunnable);
			mHandler.post(mRunnable);
		}

	}

	/**
	 * Empties both lists and tells the listener. A tick still pending then finds the queue empty
	 * and calls stop().
	 */
	public void destroy() {
		if (listClue != null && listClue.size() > 0)
			listClue.clear();
		if (listClueDisplayNo != null && listClueDisplayNo.size() > 0)
			listClueDisplayNo.clear();
		if (listener != null)
			listener.onAnimationComplete();
		isStopAbsolutely = true;
	}

	/**
	 * Only the pending tick and the queued clues are dropped; cards already falling run their
	 * animations to the end.
	 */
	public void stop() {
		isStart = false;

		if (mHandler != null && mRunnable != null) {

			MyLog.d("TomB", "remove call back");
			mHandler.removeCallbacks(mRunnable);

		}
		clearTheList();
	}

	private void clearTheList() {
		if (listClue != null)
			listClue.clear();
		if (listClueDisplayNo != null)
			listClueDisplayNo.clear();
	}

	/**
	 * Sets every card slot to GONE.
	 */
	public void hideAnimation() {
		if (arrayViewGroups != null) {
			int totalView = arrayViewGroups.length;
			for (int i = 0; i < totalView; i++) {
				arrayViewGroups[i].setVisibility(View.GONE);
			}
		}
	}

	public interface OnClueListener {
		public void onAnimationComplete();

	}

	public void setOnClueListener(OnClueListener listener) {
		this.listener = listener;
	}

	/**
	 * Each view must have children 0 to 4 as displayAnimationClue casts them: child 0 a
	 * RelativeLayout, child 3 a LinearLayout of two TextViews, and child 4 an ImageView.
	 */
	public void setArrayViewGroup(ViewGroup[] arr) {
		arrayViewGroups = arr;

	}

	/**
	 * Looks up the empty-state views in it at once.
	 */
	public void setMainView(View mainView) {
		this.mainView = mainView;
		initViewElement();

	}

	public static final String MY_LAST_CLUE = "MY_LAST_CLUE";

	private void initViewElement() {
		imvSearch = (ImageView) mainView.findViewById(R.id.imvSearch);
		llConnectingYou = (LinearLayout) mainView
				.findViewById(R.id.llConnectingYou);
		imvArrowDown = (ImageView) mainView.findViewById(R.id.imvArrowDown);
		llEmptyText = (LinearLayout) mainView.findViewById(R.id.llEmptyText);
		llPingTwoClues = (LinearLayout) mainView
				.findViewById(R.id.pingTwoClues);
	}

	/**
	 * Saves the clue as JSON under MY_LAST_CLUE, or an empty string for null, which load() treats
	 * as no last clue. It needs the context kept by load().
	 */
	public void setMyLastClue(final Clue myLastClue) {
		if (myLastClue != null)
			MyLog.v("LAST CLUE", myLastClue.toJsonString());
		this.myLastClue = myLastClue;
		if (this.myLastClue != null) {
			Utils.getInstance().savePreferenceString(MY_LAST_CLUE, mContext,
					this.myLastClue.toJsonString());
		} else {
			Utils.getInstance().savePreferenceString(MY_LAST_CLUE, mContext, "");
		}

	}

	public Clue getMyLastClue() {
		return myLastClue;
	}

	public boolean isStarted() {
		return isStart;
	}

	public boolean isReady() {
		return isReady;
	}

	public boolean isPause() {
		return isPause;
	}

	public void setReady(boolean isReady) {
		this.isReady = isReady;
	}

	/**
	 * Returns the list field itself, so changes by callers change this state.
	 */
	public List<Integer> getListDisplayingClue() {
		return listDisplayingClue;
	}

	public boolean isStopAbsolutely() {
		return isStopAbsolutely;
	}
}
