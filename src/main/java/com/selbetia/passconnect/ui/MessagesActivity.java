/*
 * Lists the signed-in consumer's messages, runs the follow-up action for a tapped message, and
 * marks read or deletes several selected messages at once. loadMessages fetches messages from the
 * API and passes them to mainApp.setMessages; the adapter is refilled only by messagesListener,
 * which is registered with mainApp between onResume and onPause. A tap collects the possible
 * actions: view a matching pass (creating one first if needed), answer a survey, or open links.
 * showActions then launches the single action directly or offers a choice dialog. A long press or
 * the edit menu item starts an action mode that switches the list to multiple choice, shows the
 * row checkboxes and locks the drawer closed until the mode ends.
 */
package com.selbetia.passconnect.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.utils.DisplayHelper;
import com.selbetia.passconnect.utils.ErrorHandler;
import com.selbetia.passconnect.utils.IgnoreResultConnectionListener;
import com.selbetia.passconnect.utils.IntentHelper;
import com.selbetia.passconnect.utils.ProgressDialogConnectionListener;
import com.selbetia.passconnect.utils.SilentConnectionListener;
import com.tsc.passconnect.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class MessagesActivity extends BaseActivity {
	/**
	 * Shared short date-and-time formatter in the default locale; getView uses it for each
	 * message's creation time.
	 */
	private static final DateFormat dateTimeFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	MessageArrayAdapter adapter;
	private MainApp.OnMessagesLoadedListener messagesListener;
	/**
	 * Non-null only while the multi-select action mode is active. Both click listeners and the
	 * edit item check it so a second mode is never started, and onDestroyActionMode resets it.
	 */
	ActionMode actionMode;
	ActionMode.Callback actionModeCallback;
	/**
	 * Shown during a bulk read or delete. Any earlier dialog is dismissed before a new batch
	 * starts, and this field is cleared when the batch's last request finishes or in onDestroy.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_activity);

		setTitle(R.string.title_messages);

		final ListView listView = (ListView) findViewById(R.id.list);

		TextView footer = (TextView) LayoutInflater.from(this).inflate(R.layout.common_list_footer, listView, false);
		footer.setText(R.string.messages_footer);
		footer.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_messages, 0, 0);
		// The footer sits after all message rows, so adapter positions 0..getCount()-1 remain
		// valid list positions. The wrapping adapter reports the footer's position as
		// ITEM_VIEW_TYPE_HEADER_OR_FOOTER, which the click handlers test.
		listView.addFooterView(footer);

		adapter = new MessageArrayAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// parent.getAdapter() is the header/footer wrapper, so a footer tap is recognised
				// here. Taps during action mode only toggle the check state and never open
				// anything.
				if (actionMode != null || parent.getAdapter().getItemViewType(position) == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
					return;
				}

				PMConsumerMessage message = adapter.getItem(position);

				TextView messageTextView = (TextView) view.findViewById(R.id.text_message);
				// Takes the URL spans already present in this row's rendered message text, so only
				// links the TextView has turned into spans become actions.
				final URLSpan[] urls = messageTextView.getUrls();
				handleMessageClick(message, urls);

				// A read request is sent only for unread messages (null read time). On completion
				// the list reloads with a progress dialog, so the row's indicator switches to
				// read.
				if (message.getReadDateTime() == null) {
					PassMarketConsumerAPI.readMessage(message.getConsumerMessageId(), new SilentConnectionListener<Void>() {

						@Override
						public void onCompleted(Void ignored) {
							loadMessages(true);
						}
					}).start();
				}
			}
		});

		actionModeCallback = new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.messages_activity_action_mode, menu);

				adapter.setCheckboxesVisible(true);
				// Multiple choice is on only during action mode, so getCheckedItemPositions
				// reflects the user's selection. The adapter's checkboxes are only made visible;
				// the ListView holds the checked state.
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// no-op
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean handled = false;
				switch (item.getItemId()) {
					case R.id.action_mark_read: {
						ArrayList<PMConsumerMessage> messages = new ArrayList<PMConsumerMessage>();
						// The loop stops at adapter.getCount(), so the footer is never included.
						// For example, with 3 messages the footer is position 3 and i runs only
						// over 0..2.
						SparseBooleanArray checked = listView.getCheckedItemPositions();
						for (int i = 0; i < adapter.getCount(); i++) {
							if (checked.get(i)) {
								PMConsumerMessage message = adapter.getItem(i);
								// Selected messages that are already read are skipped. If every
								// selected message is read, no request is sent and no dialog
								// appears, but the mode still ends.
								if (message.getReadDateTime() == null) {
									messages.add(message);
								}
							}
						}

						if (messages.size() > 0) {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							// The dialog is shown on the activity that workerFragment reports, and
							// the completion callback finds progressDialog through that same
							// activity.
							progressDialog = PMProgressDialog.show(workerFragment.getActivity());

							// A countdown with one unit per request. Each onFinished decrements
							// it, and only the call that reaches zero dismisses the dialog and
							// reloads, so the list refreshes once per batch. For 3 messages the
							// count goes 3, 2, 1, 0, and the last callback reloads. The atomic
							// counter holds up if callbacks arrive on different threads.
							final AtomicInteger pending = new AtomicInteger(messages.size());
							for (PMConsumerMessage message : messages) {
								PassMarketConsumerAPI.readMessage(message.getConsumerMessageId(), new IgnoreResultConnectionListener<Void>() {

									@Override
									protected void onFinished() {
										int pendingCount = pending.decrementAndGet();
										if (pendingCount == 0) {
											// dismiss the progress dialog
											MessagesActivity activity = (MessagesActivity) workerFragment.getActivity();
											if (activity.progressDialog != null) {
												activity.progressDialog.dismiss();
												activity.progressDialog = null;
											}

											// refresh the list of messages
											loadMessages(true);
										}
									}
								}).start();
							}
						}

						// The mode ends at once, before the requests finish, which clears the
						// selection. The messages to process were already copied into the list
						// above.
						mode.finish();
						handled = true;
						break;
					}
					case R.id.action_delete: {
						ArrayList<PMConsumerMessage> messages = new ArrayList<PMConsumerMessage>();
						SparseBooleanArray checked = listView.getCheckedItemPositions();
						for (int i = 0; i < adapter.getCount(); i++) {
							// Unlike mark-read, every selected message is deleted, whether read or
							// not.
							if (checked.get(i)) {
								PMConsumerMessage message = adapter.getItem(i);
								messages.add(message);
							}
						}

						if (messages.size() > 0) {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							progressDialog = PMProgressDialog.show(workerFragment.getActivity());

							final AtomicInteger pending = new AtomicInteger(messages.size());
							for (PMConsumerMessage message : messages) {
								PassMarketConsumerAPI.deleteMessage(message.getConsumerMessageId(), new IgnoreResultConnectionListener<Void>() {

									@Override
									protected void onFinished() {
										int pendingCount = pending.decrementAndGet();
										if (pendingCount == 0) {
											// dismiss the progress dialog
											MessagesActivity activity = (MessagesActivity) workerFragment.getActivity();
											if (activity.progressDialog != null) {
												activity.progressDialog.dismiss();
												activity.progressDialog = null;
											}

											// refresh the list of messages
											loadMessages(true);
										}
									}
								}).start();
							}
						}

						mode.finish();
						handled = true;
						break;
					}
				}

				return handled;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				actionMode = null;
				adapter.setCheckboxesVisible(false);
				// listView.getCount() includes the footer, so every position is unchecked before
				// the choice mode returns to none.
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, false);
				}
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
		};

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false leaves the long press unconsumed, so footer rows and long
				// presses during an active mode start nothing.
				if (actionMode != null || parent.getAdapter().getItemViewType(position) == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
					return false;
				}

				// The view's context is this activity, so the cast to BaseActivity gives access to
				// startSupportActionMode.
				actionMode = ((BaseActivity) view.getContext()).startSupportActionMode(actionModeCallback);
				// The long-pressed row becomes the first selected item. Starting from the edit
				// menu item begins with nothing checked.
				listView.setItemChecked(position, true);

				return true;
			}
		});

		messagesListener = new MainApp.OnMessagesLoadedListener() {

			@Override
			public void onMessagesUnavailable() {
			}

			@Override
			public void onMessagesLoaded(PMConsumerMessage[] messages) {
				// Replaces the whole list contents on each load. The for-each loop needs a
				// non-null array; a null one would throw.
				adapter.clear();
				for (PMConsumerMessage message : messages) {
					adapter.add(message);
				}
			}
		};

		loadMessages(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// -1 marks an intent without a message id. With an id, markMessageRead reloads afterwards
		// without a dialog; without one, the list reloads with a dialog.
		int consumerMessageId = intent.getIntExtra("message_id", -1);
		if (consumerMessageId != -1) {
			markMessageRead(consumerMessageId);
		} else {
			loadMessages(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// getIntent() returns the intent that launched the activity, so a message id it carries is
		// marked read again each time the activity starts.
		int consumerMessageId = getIntent().getIntExtra("message_id", -1);
		if (consumerMessageId != -1) {
			markMessageRead(consumerMessageId);
		}
	}

	private void markMessageRead(int messageId) {
		PassMarketConsumerAPI.readMessage(messageId, new SilentConnectionListener<Void>() {

			@Override
			public void onCompleted(Void ignored) {
				// Reloads without a progress dialog, so marking a message read from an intent
				// stays quiet.
				loadMessages(false);
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without a session the login screen opens with this activity's component name, and this
		// activity finishes. The return skips listener registration, so no messages are delivered
		// to the closing instance.
		if (!PassMarketConsumerAPI.isAuthenticated()) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("activity_component_name", new ComponentName(this, MessagesActivity.class));
			startActivity(intent);
			finish();
			return;
		}

		// Registered only while in the foreground; onPause removes the same listener instance.
		mainApp.addMessagesListener(messagesListener);
	}

	@Override
	protected void onPause() {
		super.onPause();

		mainApp.removeMessagesListener(messagesListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.messages_activity, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.action_edit: {
				if (actionMode == null) {
					// Starts selection mode with no row checked. Pressing edit while a mode is
					// already active does nothing further but still counts as handled.
					actionMode = startSupportActionMode(actionModeCallback);
				}
				handled = true;
				break;
			}
		}

		if (!handled) {
			// Items not handled here go to BaseActivity.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void handleMessageClick(final PMConsumerMessage message, final URLSpan[] urlSpans) {
		final List<Intent> intents = new ArrayList<Intent>();
		final List<String> labels = new ArrayList<String>();

		PMConsumerPass relevantPass = null;

		// figure out if the user has a pass associated with this message
		// first check passTemplateId
		if (mainApp.getConsumerPasses() != null) {
			// Passes are checked in order, testing the template id first and then the pass id, and
			// the first pass matching either wins. For example, if pass A matches only by pass id
			// and an earlier pass B matches by template id, B is chosen. equals with a null
			// message id simply returns false.
			for (PMConsumerPass pass : mainApp.getConsumerPasses()) {
				if (pass.getPassTemplateId().equals(message.getRelevantPassTemplateId())) {
					relevantPass = pass;
					break;
				}

				if (pass.getPassId().equals(message.getRelevantPassId())) {
					relevantPass = pass;
					break;
				}
			}
		}

		if (relevantPass != null) {
			Intent intent = createPassIntent(relevantPass);
			intents.add(intent);

			labels.add(getString(R.string.messages_view_pass, DisplayHelper.getPassTypeName(relevantPass.getPassTemplateType())));
		}

		// Appended after any pass action, so the dialog lists "view pass" first and the survey
		// second.
		final boolean npsEntry = message.getPerformNps();
		if (npsEntry) {
			Intent intent = createNpsIntent(message);
			intents.add(intent);

			labels.add(getString(R.string.messages_answer_survey));
		}

		// if possible create a pass, otherwise show the different options
		if (relevantPass == null && !TextUtils.isEmpty(message.getRelevantPassTemplateId())) {
			Activity activity = workerFragment.getActivity();
			PassMarketConsumerAPI.createPass(message.getRelevantPassTemplateId(),
					new ProgressDialogConnectionListener<PMConsumerPass>(activity) {

						@Override
						public void onCompleted(PMConsumerPass pass) {
							hideProgress();

							mainApp.updateConsumerPass(pass);

							Intent passIntent = createPassIntent(pass);
							intents.add(passIntent);

							labels.add(getString(R.string.messages_view_pass, DisplayHelper.getPassTypeName(pass.getPassTemplateType())));

							showActions(intents, labels, urlSpans, message.getPerformNps());
						}

					}).start();
		} else {
			showActions(intents, labels, urlSpans, message.getPerformNps());
		}
	}

	/**
	 * intents and labels are parallel lists; entry i of labels names entry i of intents. Links are
	 * added last. The rule below picks between launching directly, showing a dialog, and doing
	 * nothing.
	 */
	final void showActions(final List<Intent> intents, List<String> labels, final URLSpan[] urlSpans, final boolean npsEntry) {
		if (urlSpans != null) {
			for (URLSpan urlSpan : urlSpans) {
				Uri uri = Uri.parse(urlSpan.getURL());
				Uri normalizedUri = uri.buildUpon().scheme(uri.getScheme().toLowerCase(Locale.US)).build();
				Intent urlIntent = new Intent(Intent.ACTION_VIEW, normalizedUri);
				intents.add(urlIntent);

				// A single link gets a generic label; several links are labelled by host so the
				// user can tell them apart.
				if (urlSpans.length == 1) {
					labels.add(getString(R.string.messages_go_to_link));
				} else {
					labels.add(getString(R.string.messages_go_to_format, normalizedUri.getHost()));
				}
			}
		}

		final boolean hasLinks = (urlSpans != null && urlSpans.length > 0);

		// Only a lone pass action with no survey and no links opens directly. For example, one
		// pass and one link gives two intents, which leads to a dialog. With no intents nothing
		// happens.
		if (intents.size() == 1 && !npsEntry && !hasLinks) {
			// go there automatically if there is only one possible action
			startActivity(intents.get(0));
		} else if (intents.size() > 0) {
			final String[] actions = labels.toArray(new String[labels.size()]);

			String title = null;
			// Title priority is links, then survey, then the generic title.
			if (hasLinks) {
				title = getString(R.string.messages_view_item_with_link_title);
			} else if (npsEntry) {
				title = getString(R.string.messages_view_item_with_survey_title);
			} else {
				title = getString(R.string.messages_view_item_title);
			}

			new AlertDialog.Builder(this)
					.setTitle(title)
					.setItems(actions, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which indexes the labels array, and that array matches the intents
							// list one to one.
							Intent intent = intents.get(which);
							startActivity(intent);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
	}

	private Intent createPassIntent(PMConsumerPass pass) {
		Intent intent = null;
		// Loyalty passes always open LoyaltyActivity with the pass as an extra. For other types
		// the build's appType chooses between a wallet list opened on the pass's URI and the
		// redeem screen.
		if (pass.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
			intent = new Intent(workerFragment.getActivity(), LoyaltyActivity.class);
			intent.putExtra("pass", pass);
		} else {
			if (BuildConfig.appType == AppType.WALLET) {
				intent = new Intent(workerFragment.getActivity(), WalletListActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(IntentHelper.getPassUri(pass.getPassId())));
			} else {
				intent = new Intent(workerFragment.getActivity(), RedeemPassActivity.class);
				intent.putExtra("pass", pass);
			}
		}

		return intent;
	}

	private Intent createNpsIntent(PMConsumerMessage message) {
		// The survey screen receives the whole message as an extra.
		Intent intent = new Intent(workerFragment.getActivity(), PerformNpsActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("message", message);
		return intent;
	}

	private void loadMessages(boolean showDialog) {
		if (PassMarketConsumerAPI.isAuthenticated()) {
			// The agency id string depends on the configured server: production uses one resource
			// and every other server uses the stage one. Nothing is fetched without a session.
			PassMarketConsumerAPI.getMessages(PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION ? getString(R.string.agency_id_production)
					: getString(R.string.agency_id_stage),
					new ProgressDialogConnectionListener<PMConsumerMessage[]>(this, showDialog, new ErrorHandler.Authorization(this)) {

						@Override
						public void onCompleted(PMConsumerMessage[] messages) {
							// Results go only to mainApp; this method never touches the adapter,
							// which is updated through messagesListener.
							hideProgress();

							mainApp.setMessages(messages);
						}
					}).start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismisses a dialog left open by an unfinished batch before the window goes away.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Recycles row views through a ViewHolder. checkboxesVisible applies to all rows and changes
	 * only through setCheckboxesVisible.
	 */
	class MessageArrayAdapter extends ArrayAdapter<PMConsumerMessage> {

		private boolean checkboxesVisible = false;

		public MessageArrayAdapter(Context context) {
			super(context, R.layout.messages_list_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.messages_list_item, parent, false);

				holder = new ViewHolder((ImageView) convertView.findViewById(R.id.img_read_indicator),
										(CheckBox) convertView.findViewById(R.id.checkbox),
										(TextView) convertView.findViewById(R.id.text_sender),
										(TextView) convertView.findViewById(R.id.text_message),
										(TextView) convertView.findViewById(R.id.text_date));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PMConsumerMessage message = getItem(position);
			// Rows are recycled, so each attribute is set in both branches, and a reused view
			// never keeps another message's state.
			if (checkboxesVisible) {
				holder.checkbox.setVisibility(View.VISIBLE);
			} else {
				holder.checkbox.setVisibility(View.GONE);
			}
			if (message.getReadDateTime() == null) {
				holder.readIndicator.setImageResource(R.drawable.message_indicator_unread);
			} else {
				holder.readIndicator.setImageResource(R.drawable.message_indicator_read);
			}
			// Without a header the sender line is hidden and the message text gets two minimum
			// lines, filling the space the header line would use.
			if (!TextUtils.isEmpty(message.getMessageHeader())) {
				holder.senderText.setVisibility(View.VISIBLE);
				holder.senderText.setText(message.getMessageHeader());

				holder.messageText.setMinLines(1);
			} else {
				holder.senderText.setVisibility(View.GONE);

				holder.messageText.setMinLines(2);
			}
			holder.messageText.setText(message.getMessageBody());

			// The creation time must be non-null; DateFormat.format throws on null.
			holder.dateText.setText(dateTimeFormat.format(message.getCreationDateTime()));

			return convertView;
		}

		public void setCheckboxesVisible(boolean visible) {
			checkboxesVisible = visible;
			// Forces the visible rows to redraw, so the checkboxes appear or disappear at once.
			notifyDataSetChanged();
		}

		/**
		 * Holds the child views found once when a row is inflated, so later getView calls skip
		 * findViewById.
		 */
		private class ViewHolder {
			public final ImageView readIndicator;
			public final CheckBox checkbox;
			public final TextView senderText;
			public final TextView messageText;
			public final TextView dateText;

			public ViewHolder(ImageView readIndicator, CheckBox checkbox, TextView senderText, TextView messageText, TextView dateText) {
				this.readIndicator = readIndicator;
				this.checkbox = checkbox;
				this.senderText = senderText;
				this.messageText = messageText;
				this.dateText = dateText;
			}
		}
	}
}
