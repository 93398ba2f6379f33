/*
 * Popup for a contact in here mode: the delete icon hands the contact to a
 * BlockUserHereModeFragmentListener through onDisconnect, and a tap on the root view closes the
 * popup through BaseFragment.finish. The contact comes in through the constructor and the block
 * listener through its setter, which must be called before the tap for the delete icon to have any
 * effect.
 */
package com.dalvirel.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvirel.model.Contact;
import com.dalvirel.model.User;
import com.dalvirel.service.P2BService;
import com.quamedor.flightchat.R;

public class BlockUserHereModeFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = this.getActivity();
		View view = inflater.inflate(R.layout.fragment_user_popup_heremode,
				container, false);

		ImageView imvPopupDelete = (ImageView) view.findViewById(R.id.imvPopupDelete);

		imvPopupDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This handler does not call finish, so the popup stays open unless whoever
				// handles onDisconnect closes it.
				if (blockListener != null)
					blockListener.onDisconnect(contactItem);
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

	/**
	 * mContext is only assigned in onCreateView, so it is null until the view has been created.
	 */
	public BlockUserHereModeFragment(Contact _contactItem,
			BaseFragmentListener _listener) {
		super(_listener);
		contactItem = _contactItem;
	}
	private void blockUser(User contactItem) {

		P2BService.getInstance().getChatService()
				.blockUser(contactItem, mContext);

	}
	Contact contactItem;

	public BlockUserHereModeFragmentListener getBlockListener() {
		return blockListener;
	}

	public void setBlockListener(BlockUserHereModeFragmentListener blockListener) {
		this.blockListener = blockListener;
	}

	BlockUserHereModeFragmentListener blockListener;

	public interface BlockUserHereModeFragmentListener {
		void onDisconnect(Contact userItem);

	}

}
