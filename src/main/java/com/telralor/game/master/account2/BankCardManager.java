/*
 * Fetches the signed-in user's bank cards from the mall API, parses them into BankCard objects and
 * marks one of them selected. requestCards sends the request, and its callback runs
 * onCardsResponse. That method records the load flag, has parseCards refill the shared cards list
 * and pick a default, then reports the outcome to the BankCardCallback. getCards and
 * getSelectedCard read whatever the last parse left, so they hold server data only after
 * onComplete has fired.
 */
package com.telralor.game.master.account2;

import android.content.Context;

import com.telralor.game.GameApp;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 银行卡列表管理
public class BankCardManager {
	public interface BankCardCallback {
		public abstract void onComplete(boolean result);
	}

	public static class BankCard {
		public int userBankId;
		public int bankId;
		public String cardNo;
		public String bankName;
		public String bankImage;		// 银行图片地址
		public String realName;
		public Boolean selected = false;		// 是否被选中

		/**
		 * Key used to match the stored default card: the bankId text followed by the card number
		 * with no separator, so bankId 3 and cardNo "6222" give "36222".
		 */
		public String getKey() {
			return bankId + cardNo;
		}

		/**
		 * Masks only numbers longer than 12 characters, keeping the first 6 and last 4 and putting
		 * one star in place of each other character. A 16-digit number becomes 6 digits, 6 stars
		 * and 4 digits, and a 12-digit number comes back unchanged. cardNo must be set before
		 * calling.
		 */
		public String getMaskedCardNo() {
			final int minLength = 12;
			String result = this.cardNo;
			if (result.length() > minLength) {
				String front = result.substring(0, 6);
				String rear = result.substring(result.length() - 4);
				StringBuilder builder = new StringBuilder();
				int count = result.length() - 10;
				for (int i = 0; i < count; i++) {
					builder.append('*');
				}
				result = front + builder + rear;
			}
			return result;
		}
	}

	boolean loaded = false;
	ArrayList<BankCard> cards = new ArrayList<BankCard>();

	private Context context = null;
	private BankCardCallback listener;

	public BankCardManager(Context cxt, BankCardCallback listener) {
		this.context = cxt;
		this.listener = listener;
	}

	public void attach(Context cxt, BankCardCallback listener) {
		this.context = cxt;
		this.listener = listener;
	}
	
	public void requestCards() {
		NetRequest request = new NetRequest();
		// Because isActive always answers true, the response is always handed over, and it goes to
		// whichever listener attach installed last.
		request.setListener(new CallbackListener() {
			@Override
			public boolean isActive() {
				return true;
			}

			@Override
			public void onCallback(Object sender, String result, boolean success) {
				onCardsResponse(result, success);
			}
		});
		request.setUseCache(true);
		request.setUrl(String.format("%s/mall/index.php/bank/get_user_bank_list", ApiClient.httpsBaseUrl));
		request.setRequestType(0);
		request.send();
	}

	/**
	 * loaded records transport success only, so it stays true when the body fails to parse; with
	 * no listener attached, the response is dropped and neither the flag nor the list changes.
	 */
	void onCardsResponse(String result, boolean success) {
		if (this.listener != null) {
			loaded = success;
			if (success) {
				success = parseCards(result);
			}
			listener.onComplete(success);
		}
	}

	/**
	 * Flags and returns the card whose key equals the stored personal bank key; when nothing
	 * matches or no key is stored, the first card is flagged instead, and a null or empty list
	 * gives null.
	 */
	public BankCard selectDefaultCard(ArrayList<BankCard> cards) {
		BankCard defaultCard = null;
		if (cards != null) {
			int cardCount = cards.size();
			if (cardCount > 0) {
				String defaultKey = GameApp.getAccountManager(context).getPersonalBank();
				if (!defaultKey.isEmpty()) {
					for (int i = 0; i < cardCount; ++i) {
						defaultCard = cards.get(i);
						if (defaultKey.equals(defaultCard.getKey())) {
							defaultCard.selected = true;
							return defaultCard;
						}
					}
					defaultCard = cards.get(0);
					defaultCard.selected = true;
				}
				else {
					defaultCard = cards.get(0);
					defaultCard.selected = true;
				}
			}
		}
		return defaultCard;
	}

	/**
	 * The list is cleared before parsing, so a response whose status is not 1 leaves it empty.
	 * Status 1 with no items still returns true, with no card selected.
	 */
	boolean parseCards(String text) {
		try {
			this.cards.clear();
			JSONObject jsonObject = new JSONObject(text);
			if (JsonUtil.getInt(jsonObject, "status") == 1) {
				JSONArray items = jsonObject.getJSONArray("items");
				if (items != null && items.length() > 0) {
					int itemCount = items.length();
					for (int i = 0; i < itemCount; i++) {
						JSONObject obj = items.getJSONObject(i);
						BankCard card = new BankCard();
						card.userBankId = JsonUtil.getInt(obj, "user_bank_id");
						card.bankId = JsonUtil.getInt(obj, "bank_id");
						card.cardNo = JsonUtil.getString(obj, "card_no");
						card.bankName = JsonUtil.getString(obj, "bank_name");
						card.bankImage = JsonUtil.getString(obj, "bank_img");
						card.realName = JsonUtil.getString(obj, "real_name");
						cards.add(card);
					}
				}
				selectDefaultCard(cards);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	boolean isLoaded() {
		return this.loaded;
	}

	public ArrayList<BankCard> getCards() {
		return this.cards ;
	}

	/**
	 * Prefers the first card flagged selected, then falls back to the first card, or null for an
	 * empty list.
	 */
	public BankCard getSelectedCard() {
		if (cards != null) {
			int cardCount = cards.size();
			for (int i = 0; i < cardCount; ++i) {
				BankCard card = cards.get(i);
				if (card.selected) {
					return card;
				}
			}

			if (cardCount > 0) {
				return cards.get(0);
			}
		}

		return null;
	}
}
