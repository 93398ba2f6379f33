/*
 * Popup offering two actions on a chat user: delete the conversation, or block the user after a
 * confirm dialog. Each action goes through P2BService's chat service, then calls finish to close
 * the popup, and only afterwards notifies the optional BlockUserPopupFragmentListener. A tap on
 * the root view, or Cancel in the dialog, just closes the popup.
 */
package com.dalvirel.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvirel.controller.UserListManager;
import com.dalvirel.model.User;
import com.dalvirel.service.P2BService;
import com.quamedor.flightchat.R;

public class BlockUserPopupFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = this.getActivity();
		View view = inflater.inflate(R.layout.fragment_user_popup, container,
				false);
		ImageView imvPopupBlock = (ImageView) view
				.findViewById(R.id.imvPopupBlock);
		ImageView imvPopupDelete = (ImageView) view
				.findViewById(R.id.imvPopupDelete);

		imvPopupDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion uses whatever UserListManager.findUser returns for the contact's ID,
				// not contactItem itself.
				String userID = contactItem.getUserID();
				UserListManager chatListManager = UserListManager.getInstance();
				User user = chatListManager.findUser(userID);
				P2BService.getInstance().getChatService()
						.deleteConversation(user, mContext);
				// finish runs before onDeletedMessages, so the host has already received onExit
				// when the delete callback arrives.
				finish();
				if (blockListener != null)
					blockListener.onDeletedMessages();
			}
		});
		imvPopupBlock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showBlockConfirm(contactItem);
			}
		});

		
		View rootView = view.findViewById(R.id.rootView);
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return view;
	}

	Context mContext;

	public BlockUserPopupFragment(User _contactItem,
			BaseFragmentListener _listener) {
		super(_listener);
		contactItem = _contactItem;
	}

	/**
	 * Both dialog buttons end the fragment: Confirm blocks userItem, closes the popup and fires
	 * onBlocked, while Cancel only closes it. The builder uses mContext, so this must run after
	 * onCreateView has set it.
	 */
	private void showBlockConfirm(final User userItem) {
		AlertDialog.Builder blockConfirmDialogBuilder = new AlertDialog.Builder(
				mContext);
		// set title
		blockConfirmDialogBuilder.setTitle("Warning");

		// set dialog message
		blockConfirmDialogBuilder.setMessage("Block this user forever?")
				.setPositiveButton("Confirm",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								blockUser(userItem);
								finish();
								if (blockListener != null)
									blockListener.onBlocked();
							}
						});
		blockConfirmDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		blockConfirmDialogBuilder.show();
	}

	private void blockUser(User contactItem) {
		P2BService.getInstance().getChatService().blockUser(contactItem, mContext);

	}

	User contactItem;

	public BlockUserPopupFragmentListener getBlockListener() {
		return blockListener;
	}

	public void setBlockListener(BlockUserPopupFragmentListener blockListener) {
		this.blockListener = blockListener;
	}

	BlockUserPopupFragmentListener blockListener;

	public interface BlockUserPopupFragmentListener {
		void onBlocked();

		void onDeletedMessages();
	}
}
