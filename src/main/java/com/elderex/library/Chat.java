/*
 * Keeps the message history with one other user in a synchronized list, comparing messages by
 * their ids parsed as integers. New messages pass through addNewMessage, which drops duplicates
 * and ids at or below minId, and flags incoming messages newer than every stored one as unread.
 * The unread count, readAll and the three last-message getters all read the same list, and the
 * getters treat the highest numeric id as the latest.
 */
package com.elderex.library;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Chat implements Serializable {

	public Chat(User opp) {
		opponent = opp;
		minId = 0;
	}

	public void sort() {
		// Orders by numeric id ascending, but id 0 sorts after every non-zero id: ids 0, 5, 3 end
		// up as 3, 5, 0.
		Collections.sort(messages, new Comparator<Message>() {
			@Override
			public int compare(Message a, Message b) {
				Integer m1 = Integer.parseInt(a.getId());
				Integer m2 = Integer.parseInt(b.getId());

				if (m1 == 0) {
					return m2 == 0 ? 0 : 1;
				} else if (m2 == 0) {
					return -1;
				} else if (m1 < m2) {
					return -1;
				} else if (m1 > m2) {
					return 1;
				} else {
					return 0;
				}
			}
		});
	}

	public List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());

	public void addNewMessage(Message message) {
		boolean exists = false;
		int maxId = 0;
		// With minId at its constructor value of 0, a message with id 0 is never added.
		if (Integer.parseInt(message.getId()) > minId) {
			for (Message m : messages) {
				if (maxId < Integer.parseInt(m.getId())) {
					maxId = Integer.parseInt(m.getId());
				}
				if (m.getId().equals(message.getId())) {
					exists = true;
				}
			}
			// Only a message newer than all stored ones and addressed to the current user is
			// flagged unread; an older message that arrives late keeps its own read flag.
			if (!exists) {
				if (maxId < Integer.parseInt(message.getId())) {
					if (User.self.userid.equals(message.getReceiverId())) {
						message.setRead(false);
					}
				}
				messages.add(message);
			}
		}
	}

	public int getUnreadCount() {
		int unread = 0;

		for (Message m : messages) {
			if (!m.isRead() && m.getReceiverId().equals(User.self.userid)) {
				unread++;
			}
		}

		return unread;
	}

	public void readAll() {
		for (Message m : messages) {
			if (!m.isRead() && m.getReceiverId().equals(User.self.userid)) {
				m.setRead(true);
			}
		}
		// Persists the changed read flags through the offline store.
		UserData.getOfflineData().saveData();
	}

	public User opponent;

	public Integer minId;

	public User getOpponent() {
		return opponent;
	}

	public String getLastMessage() {
		Message last = null;

		for (Message m : messages) {
			if (last == null) {
				last = m;
			} else {
				if (Integer.parseInt(last.getId()) < Integer.parseInt(m.getId())) {
					last = m;
				}
			}
		}

		return last == null ? "" : last.isImage() ? "Image" : last.getBody();
	}

	public String getLastId() {
		Message last = null;

		for (Message m : messages) {
			if (last == null) {
				last = m;
			} else {
				if (Integer.parseInt(last.getId()) < Integer.parseInt(m.getId())) {
					last = m;
				}
			}
		}

		// An empty chat reports minId as its last id.
		return last == null ? minId.toString() : last.getId();
	}

	public String getLastMessageTime() {
		Message last = null;

		for (Message m : messages) {
			if (last == null) {
				last = m;
			} else {
				if (Integer.parseInt(last.getId()) < Integer.parseInt(m.getId())) {
					last = m;
				}
			}
		}

		return last == null ? "" : last.getHistoricalTime();
	}

}
