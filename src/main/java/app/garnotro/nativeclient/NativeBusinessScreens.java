/*
 * Builds the account-side pages of the native client, such as profile, wallet, check-in, invites,
 * activities, withdrawals, security and group info, each loaded through the API client and dropped
 * if the page, epoch or user has changed by the time the reply arrives. open() picks a section and
 * resets paging, and render() sends it to one loader or, when ui.wx is set, to the customer helper
 * for sections it handles. Writes go through submit(): it copies the body, adds a random requestId
 * and journals it on the disk executor, and only then hands it to transmit() on the UI thread.
 * transmit() decides from the reply whether the journal entry is confirmed, marked as a pending
 * cash notice, or kept for pending() to retry under the same id. One busy flag allows a single
 * submission in flight at a time.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeBusinessScreens {
	/**
	 * Base path shared by the wallet, ledger, cash and community endpoints.
	 */
	private static final String BASE = "/api/plugins/wallet-redpacket";
	/**
	 * Multi-action business endpoint; query() adds the action and paging cursor to it.
	 */
	private static final String BIZ = BASE + "/community/business";
	private final Activity activity;
	private final NativeApiClient api;
	private final NativeUi ui;
	private final NativeUiState state;
	private final ExecutorService disk;
	private final Runnable back;
	private final NativeOperationJournal journal;
	private final NativeCustomerBusiness customer;
	/**
	 * section chooses the loader in render(); owner is the user id every reply is checked against;
	 * before, teamParent and teamCursor are paging cursors, and an empty string means the first
	 * page or root.
	 */
	private String section = "", owner = "", before = "", teamParent = "", teamCursor = "";
	/**
	 * Check-in month as year-month text; empty lets the server choose, and the check-in reply then
	 * fills it in.
	 */
	private String month = "";
	private JSONObject group;
	/**
	 * busy blocks a second submission until the first has fully settled; closed makes every late
	 * callback a no-op.
	 */
	private boolean busy, closed;
	/**
	 * One-shot callback run only after a write is confirmed; set by forward(), cash() and packet()
	 * and cleared by open() and pending().
	 */
	private Runnable afterSubmit;

	NativeBusinessScreens(Activity activity, NativeApiClient api, NativeUi ui, NativeUiState state, ExecutorService disk, Runnable back) {
		this.activity = activity;
		this.api = api;
		this.ui = ui;
		this.state = state;
		this.disk = disk;
		this.back = back;
		// The journal is scoped to the API origin so entries from one server are kept apart from
		// another's.
		journal = new NativeOperationJournal(activity, api.origin());
		// The customer helper gets submit and open as callbacks, so its writes share this class's
		// journal and busy flag.
		customer = new NativeCustomerBusiness(activity, api, ui, state, disk, back,
			(path, body) -> submit(path, body), this::open);
	}

	/**
	 * Runs journal work off the UI thread. If the executor rejects the task, busy is cleared here,
	 * because the task that would clear it never runs.
	 */
	private void executeDisk(Runnable task) {
		try {
			disk.execute(task);
		} catch (java.util.concurrent.RejectedExecutionException closedPool) {
			busy = false;
			activity.runOnUiThread(() -> {
				if (!closed) ui.status("本机正在处理较多操作，请稍后重试");
			});
		}
	}

	/**
	 * A reply is still wanted only if the screens are open, the state holder accepts the token and
	 * epoch against the client's current epoch, and the logged-in user id still equals owner.
	 */
	private boolean current(long token, long epoch) {
		return !closed && state.accepts(token, epoch, api.epoch()) && api.user() != null
			&& owner.equals(api.user().optString("id"));
	}

	/**
	 * An ApiException flagged unknown gets a message pointing to the pending list and the original
	 * id; other failures show their own message or a generic one when it is null.
	 */
	private void error(Throwable throwable) {
		Throwable cause = NativeMainActivity.cause(throwable);
		ui.status(cause instanceof NativeApiClient.ApiException && ((NativeApiClient.ApiException) cause).unknown
			? "结果待确认，请在待确认操作中使用原编号核对" : cause.getMessage() == null ? "请求未完成" : cause.getMessage());
	}

	/**
	 * Token and epoch are taken before the request, so a reply that arrives after navigation,
	 * logout or an epoch change is silently discarded.
	 */
	private void get(String path, Consumer<JSONObject> done) {
		long token = state.current();
		long epoch = api.epoch();
		api.get(path).whenComplete((value, throwable) -> {
			if (!current(token, epoch)) return;
			if (throwable == null) done.accept(value); else error(throwable);
		});
	}

	/**
	 * Clears afterSubmit so a callback left by a forward or cash flow never runs after an
	 * unrelated write, and resets every cursor so the new section starts on its first page.
	 */
	void open(String next) {
		afterSubmit = null;
		if (api.user() == null) return;
		owner = api.user().optString("id");
		section = next;
		month = "";
		before = teamParent = teamCursor = "";
		render();
	}

	/**
	 * Each render starts a new page through state.begin(). Refresh re-renders with the current
	 * cursors, so a paged view stays on its page.
	 */
	private void render() {
		state.begin();
		ui.page(title(section), back);
		ui.content.addView(ui.button("刷新", this::render));
		// Sections the customer helper handles skip the switch entirely when ui.wx is set.
		if (ui.wx && customer.handles(section)) { customer.open(section); return; }
		switch (section) {
			case "notices": notices(); break;
			case "wallet": wallet(); break;
			case "invites": invites(); break;
			case "activities":
			// Both activity sections share one loader and one title.
			case "activityHistory": activities(); break;
			case "group": groupPage(); break;
			case "identity": identity(); break;
			case "collections": collections(); break;
			case "withdrawals": withdrawals(); break;
			case "checkin": checkin(); break;
			case "security": security(); break;
			default: profile(); break;
		}
	}

	/**
	 * Maps a section key to its page title; unknown keys fall back to the profile title, matching
	 * render()'s default branch.
	 */
	private static String title(String value) {
		switch (value) {
			case "notices": return "公告与联系";
			case "wallet": return "钱包与红包";
			case "invites": return "邀请与团队";
			case "activities":
			case "activityHistory": return "活动与问答";
			case "group": return "群公告与成员";
			case "identity": return "资料申请";
			case "collections": return "收款资料";
			case "withdrawals": return "提现";
			case "checkin": return "每日签到";
			case "security": return "账号安全";
			default: return "个人资料";
		}
	}

	private LinearLayout body() {
		return ui.scroll();
	}

	private void row(LinearLayout page, String title, String body) {
		ui.row(page, title, body, null);
	}

	/**
	 * Missing keys read as an empty string rather than null.
	 */
	private static String value(JSONObject object, String key) {
		return object.optString(key, "");
	}

	/**
	 * Example: action "campaigns" with before "123" gives BIZ?action=campaigns&before=123; with
	 * before empty, only the action is added.
	 */
	private String query(String action) {
		return BIZ + "?action=" + action + (before.isEmpty() ? "" : "&before=" + NativeMainActivity.enc(before));
	}

	// Each operation is journaled on disk with a fresh requestId before it is sent,
	// so an unconfirmed result can later be checked under the same id.
	private void submit(String path, JSONObject body) {
		// A second submit while one is in flight is dropped without any message.
		if (busy) return;
		busy = true;
		long token = state.current();
		long epoch = api.epoch();
		String user = owner;
		final JSONObject request;
		try {
			// Copying through text keeps the caller's object unchanged, so reusing a body (such as
			// a participate button's) gets a new requestId each time.
			request = new JSONObject(body.toString());
			request.put("requestId", java.util.UUID.randomUUID().toString());
		} catch (JSONException impossible) {
			busy = false;
			return;
		}
		executeDisk(() -> {
			try {
				// Any unconfirmed entry for this user blocks new writes, so the same business step
				// cannot be sent twice under different ids.
				if (journal.pending(user).length() > 0) {
					throw new IllegalStateException("请先核对待确认业务操作，再提交新的业务");
				}
				// The entry is written to disk before anything is sent, so a crash after sending
				// still leaves a record to check.
				JSONObject entry = journal.put(user, path, request);
				activity.runOnUiThread(() -> {
					// If the epoch changed while the disk wrote, nothing is sent; the entry stays
					// in the journal for pending() to handle.
					if (epoch != api.epoch()) {
						busy = false;
						return;
					}
					transmit(entry, token, epoch);
				});
			} catch (Exception error) {
				// IllegalStateException means existing pending entries; any other error means the
				// journal write failed, and the request was not sent.
				activity.runOnUiThread(() -> {
					busy = false;
					if (!current(token, epoch)) return;
					ui.status(error instanceof IllegalStateException
						? "请先核对待确认业务操作，再提交新操作"
						: "原操作未能安全保存；没有发送，请处理待确认记录或检查存储");
				});
			}
		});
	}

	/**
	 * Sends one journal entry, either fresh from submit() or chosen in pending(), and the caller
	 * must already have set busy.
	 */
	private void transmit(JSONObject entry, long token, long epoch) {
		JSONObject payload = entry.optJSONObject("body");
		String user = entry.optString("owner");
		String requestId = payload.optString("requestId");
		// An entry written for a different user, or a stale page, is not sent.
		if (!user.equals(owner) || !current(token, epoch)) {
			busy = false;
			return;
		}
		// An entry that already carries cashPacketId only re-sends the announce action for that
		// packet, not the original body.
		api.post(entry.optString("path"), entry.has("cashPacketId")
			? NativeUi.json("action", "announce", "id", entry.optString("cashPacketId")) : payload, epoch)
			.whenComplete((value, throwable) -> {
				// A reply counts as settled only if it has neither the unknown nor the remaining
				// flag.
				boolean settled = throwable == null
					&& !value.optBoolean("unknown") && !value.optBoolean("remaining");
				if (throwable != null) {
					Throwable cause = NativeMainActivity.cause(throwable);
					if (cause instanceof NativeApiClient.ApiException) {
						// A definite client-side rejection settles the entry; retryable or ambiguous failures keep it.
						NativeApiClient.ApiException rejected = (NativeApiClient.ApiException) cause;
						// Example: 400 or 404 settles and drops the entry; 401, 403, 408, 429, any
						// 5xx, an IDEMPOTENCY_CONFLICT code or an unknown flag keeps it for a
						// retry under the same id.
						settled = rejected.status >= 400 && rejected.status < 500
							&& rejected.status != 401 && rejected.status != 403 && rejected.status != 408
							&& rejected.status != 429 && !"IDEMPOTENCY_CONFLICT".equals(rejected.code)
							&& !rejected.unknown;
					}
				}
				// A cash create or announce whose reply has a packet but whose notification state
				// is not sent or abandoned (a missing notification counts as unfinished) leaves
				// the funds step done and the chat notice open.
				boolean cashNotice = throwable == null
					&& entry.optString("path").equals(BASE + "/cash")
					&& (entry.has("cashPacketId") || "create".equals(payload.optString("action")))
					&& value.optJSONObject("packet") != null
					&& !Arrays.asList("sent", "abandoned").contains(value.optJSONObject("notification") == null
						? "" : value.optJSONObject("notification").optString("state"));
				// A forward is still open until the reply state is sent or stopped.
				boolean forwarding = throwable == null
					&& entry.optString("path").equals("/api/plugins/media/forwards")
					&& !Arrays.asList("sent", "stopped").contains(value.optString("state"));
				// Only a settled reply that leaves neither a cash notice nor a forward open
				// removes the journal entry.
				boolean confirmed = !cashNotice && !forwarding && settled;
				// The journal is updated before the UI reacts, so the on-screen result never runs
				// ahead of the stored record.
				executeDisk(() -> {
					try {
						// Storing the packet id makes later retries of this entry take the
						// announce-only branch.
						if (cashNotice) journal.markCashNotice(user, requestId,
							value.getJSONObject("packet").getString("id"));
						if (confirmed) journal.confirmed(user, requestId);
					} catch (Exception storageError) {
						activity.runOnUiThread(() -> {
							busy = false;
							if (current(token, epoch)) ui.status(
								"业务已受理，本机原记录暂无法更新，请先核对原编号，勿创建新一笔");
						});
						return;
					}
					activity.runOnUiThread(() -> {
						busy = false;
						if (!current(token, epoch)) return;
						if (throwable != null) {
							error(throwable);
						} else if (forwarding) {
							ui.status("转发结果尚待核对，请保留原操作，不换编号重发");
						} else if (cashNotice) {
							ui.status("红包资金已提交，聊天通知待确认；原记录已保留，只核对通知，不重复扣款");
						} else if (value.optBoolean("unknown")) {
							ui.status("结果待确认，原编号已保留");
						} else {
							// The callback is taken and cleared before it runs, so it fires at
							// most once; without one, the current section reloads.
							Runnable done = afterSubmit;
							if (done != null) {
								afterSubmit = null;
								done.run();
							} else {
								render();
							}
						}
					});
				});
			});
	}

	/**
	 * Lists the current user's unconfirmed journal entries. Each row retries or checks the entry
	 * under its original requestId. Like open(), it forgets any callback left from a previous
	 * submit, so a retry here never runs a refused forward's callback.
	 */
	void pending() {
		afterSubmit = null;
		if (api.user() == null) return;
		owner = api.user().optString("id");
		// The token comes from begin(), so replies meant for the page that was left are rejected.
		long token = state.begin();
		long epoch = api.epoch();
		ui.page("待确认业务操作", back);
		executeDisk(() -> {
			try {
				// Reads the entries for owner as it was set at the top of this method.
				JSONArray entries = journal.pending(owner);
				activity.runOnUiThread(() -> {
					if (!current(token, epoch)) return;
					LinearLayout page = body();
					for (int i = 0; i < entries.length(); i++) {
						JSONObject item = entries.optJSONObject(i);
						JSONObject body = item.optJSONObject("body");
						// Forward entries and cash-notice entries get their own labels so the user
						// knows which check the tap starts.
						ui.row(page, item.optString("path").equals("/api/plugins/media/forwards")
								? "待确认转发" : "待确认业务操作",
							item.has("cashPacketId") ? "红包资金已提交，仅核对聊天通知"
								: "点按核对原提交结果", () -> {
								// Taps are ignored while another submission is running.
								if (busy) return;
								if (item.optString("path").equals("/api/plugins/media/forwards")) {
									NativeDialogs.builder(activity, api).setTitle("核对原转发")
										.setItems(new String[] {"按原编号核对并重试",
											"停止后续转发，已发消息保留"}, (dialog, option) -> {
											// Busy and currency are checked again because the
											// dialog may be answered after navigation or another
											// submission.
											if (busy || !current(token, epoch)) return;
											busy = true;
											if (option == 0) {
												transmit(item, token, epoch);
												return;
											}
											// Stopping addresses the forward by its original
											// requestId.
											api.request("DELETE",
												"/api/plugins/media/forwards/" + body.optString("requestId"),
												new JSONObject(), epoch).whenComplete((value, throwable) -> {
													if (!current(token, epoch)) { busy = false; return; }
													// Only a reply state of stopped or sent confirms the
													// entry, and the list then reloads; any other state
													// keeps it.
													if (throwable == null && Arrays.asList(
														"stopped", "sent").contains(value.optString("state"))) {
														executeDisk(() -> {
															try {
																journal.confirmed(owner, body.optString("requestId"));
															} catch (Exception storageError) {
																activity.runOnUiThread(() -> {
																	busy = false;
																	if (current(token, epoch)) ui.status(
																		"转发已停止，本机原记录暂无法更新，请稍后再次核对");
																});
																return;
															}
															activity.runOnUiThread(() -> {
																busy = false;
																if (current(token, epoch)) pending();
															});
														});
														return;
													}
													// A failed or unclear stop keeps the entry, and busy
													// is released.
													busy = false;
													if (throwable != null) error(throwable);
													else ui.status("停止结果尚未确认，原转发记录保留");
												});
										}).setNegativeButton("保留", null).show();
									return;
								}
								busy = true;
								transmit(item, token, epoch);
							});
					}
					// An empty journal shows a placeholder row instead of a blank page.
					if (entries.length() == 0) row(page, "暂无待确认操作", "尚未确认的提交会保留，方便稍后核对");
				});
			} catch (Exception error) {
				activity.runOnUiThread(() -> { if (current(token, epoch)) ui.status("无法读取待确认操作"); });
			}
		});
	}

	private void wallet() {
		get(BASE + "/account", account -> {
			LinearLayout page = body();
			// Available falls back to balance when the reply lacks it.
			row(page, "站内积分", "可用 " + account.optLong("available", account.optLong("balance"))
				+ " · 冻结 " + account.optLong("frozen") + " · 红包托管 " + account.optLong("escrow"));
			row(page, "使用范围", "积分不可兑换现金；真实资金能力按服务端开放状态显示");
			ui.row(page, "当前密码复核", "钱包解锁10分钟", this::reauth);
			get(BASE + "/ledger" + (before.isEmpty() ? "" : "?before=" + before), ledger -> {
				for (int i = 0; i < NativeUi.array(ledger, "entries").length(); i++) {
					JSONObject entry = NativeUi.array(ledger, "entries").optJSONObject(i);
					row(page, entry.optString("kind"), entry.optString("amount") + " · " + entry.optString("created"));
				}
				// Exactly 50 entries is taken as a full page. The 50th entry's seq becomes the
				// cursor, and the next render fetches entries before it.
				if (NativeUi.array(ledger, "entries").length() == 50) {
					JSONObject lastEntry = NativeUi.array(ledger, "entries").optJSONObject(49);
					page.addView(ui.button("更早记录", () -> {
						before = lastEntry.optString("seq");
						render();
					}));
				}
			});
		});
		// Added straight to the content, so this button appears before the account reply arrives.
		ui.content.addView(ui.button("使用当前密码解锁", this::reauth));
	}

	private void reauth() {
		EditText password = new EditText(activity);
		// A text field with the password variation masks the input.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		NativeDialogs.builder(activity, api)
			.setTitle("当前登录密码复核").setView(password)
			.setPositiveButton("确认", (dialog, value) -> {
				String answer = password.getText().toString();
				// The field is cleared as soon as its text is read, before the request is made.
				password.setText("");
				long token = state.current();
				long epoch = api.epoch();
				// Success re-renders the current section so the wallet reflects the unlocked
				// state.
				api.setReauthPassword(answer).whenComplete((ignored, throwable) -> {
					if (!current(token, epoch)) return;
					if (throwable != null) error(throwable); else render();
				});
			}).setNegativeButton("取消", null).show();
	}

	private void checkin() {
		get(BASE + "/community/checkin" + (month.isEmpty() ? "" : "?month=" + NativeMainActivity.enc(month)), status -> {
			LinearLayout page = body();
			month = status.optString("month");
			LinearLayout controls = new LinearLayout(activity);
			controls.addView(ui.button("上个月", () -> moveMonth(-1)));
			controls.addView(ui.text(month, 17));
			controls.addView(ui.button("下个月", () -> moveMonth(1)));
			page.addView(controls);
			GridLayout calendar = new GridLayout(activity);
			calendar.setColumnCount(7);
			JSONArray entries = NativeUi.array(status, "calendar");
			Map<String, String> signed = new HashMap<>();
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.optJSONObject(i);
				signed.put(entry.optString("day"), entry.optString("amount"));
			}
			// Builds one cell per day, 31 days when monthDays is missing; a day is ticked when its
			// month-plus-two-digit-day key appears in the calendar array (day 3 of month M is
			// keyed M-03).
			for (int day = 1; day <= status.optInt("monthDays", 31); day++) {
				String date = month + "-" + String.format(Locale.ROOT, "%02d", day);
				calendar.addView(ui.text(day + (signed.containsKey(date) ? " ✓" : ""), 14));
			}
			page.addView(calendar);
			// A CNY unit formats amounts as money through the policy helper; any other unit shows
			// them as points.
			boolean cashUnit = "CNY".equals(status.optString("unit"));
			row(page, status.optString("day"), "北京时间 · 连续 " + status.optInt("streak") + " 天"
				+ (status.optInt("rewardAmount") > 0 ? " · " + (cashUnit
					? NativeBusinessPolicy.money(status.optLong("rewardAmount"))
					: status.optInt("rewardAmount") + " 积分") : ""));
			// The check-in button only appears when the reply says today is not yet checked in.
			if (!status.optBoolean("checked")) {
				page.addView(ui.button("立即签到", () -> submit(BASE + "/community/checkin", new JSONObject())));
			} else {
				row(page, "今日已签到", "不会重复发放奖励");
			}
			if (status.optBoolean("lotteryEnabled")) {
				page.addView(ui.button("前往转盘抽奖", () -> open("activities")));
			}
			JSONArray records = NativeUi.array(status, "records");
			// At most 25 past records are listed.
			for (int i = 0; i < Math.min(25, records.length()); i++) {
				JSONObject record = records.optJSONObject(i);
				row(page, record.optString("day"), record.optLong("amount") > 0
					? (cashUnit ? "+" + NativeBusinessPolicy.money(record.optLong("amount"))
					: "+" + record.optString("amount") + " 积分") : "已签到");
			}
		});
	}

	/**
	 * Works in the Asia/Shanghai zone from day 1 of the month, so adding a month never overflows.
	 * Example: January with delta -1 rolls to December of the previous year. A malformed or empty
	 * month lands in the catch.
	 */
	private void moveMonth(int delta) {
		try {
			String[] parts = month.split("-");
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
			// Calendar months are zero-based, hence the minus one here and the plus one when
			// formatting.
			calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, 1);
			calendar.add(Calendar.MONTH, delta);
			month = String.format(Locale.ROOT, "%04d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
			render();
		} catch (Exception error) { ui.status("月份不可用"); }
	}

	private void invites() {
		get("/api/product?action=invites", response -> {
			LinearLayout page = body();
			if (response.optBoolean("enabled")) {
				// New invites are requested with 20 uses and 7 days' validity.
				page.addView(ui.button("创建邀请", () -> submit("/api/product", NativeUi.json(
					"action", "invite-create", "maxUses", 20, "validDays", 7))));
			} else {
				row(page, "邀请暂未开放", "请联系所属组织");
			}
			JSONArray records = NativeUi.array(response, "items");
			for (int i = 0; i < records.length(); i++) {
				JSONObject item = records.optJSONObject(i);
				// The enabled flag is accepted either as the number 1 or as a boolean.
				boolean enabled = item.optInt("enabled") == 1 || item.optBoolean("enabled");
				// Remaining places are maxUses minus uses, so 20 and 3 give 17.
				row(page, enabled ? "剩余名额 "
					+ (item.optInt("maxUses") - item.optInt("uses")) : "已停用", NativeDates.format(item.optLong("expires")));
				if (enabled) {
					String code = item.optString("code");
					// The invite code is URL-encoded into the copied link.
					page.addView(ui.button("复制邀请链接", () -> ((android.content.ClipboardManager) activity
						.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
						.setPrimaryClip(android.content.ClipData.newPlainText("邀请",
							"https://app.service.example/versions/wechat/index.html?invite="
								+ NativeMainActivity.enc(code)))));
					page.addView(ui.button("停用邀请", () -> submit("/api/product", NativeUi.json("action", "invite-revoke", "id", item.optString("id")))));
				}
			}
			get("/api/product?action=team-tree&limit=25"
				+ (teamParent.isEmpty() ? "" : "&parentId=" + NativeMainActivity.enc(teamParent))
				+ (teamCursor.isEmpty() ? "" : "&after=" + NativeMainActivity.enc(teamCursor)), team -> {
					row(page, "邀请团队", "仅本人下属分支 · 直属 " + team.optInt("directCount") + " 人");
					JSONArray members = NativeUi.array(team, "items");
					for (int i = 0; i < members.length(); i++) {
						JSONObject member = members.optJSONObject(i);
						ui.row(page, member.optString("displayName"), "下级 "
							+ member.optInt("directCount") + " 人",
							member.optBoolean("canExpand") ? () -> {
								teamParent = member.optString("id");
								teamCursor = "";
								render();
							} : null);
					}
					if (team.optBoolean("hasMore")) page.addView(ui.button("下一页成员", () -> {
						teamCursor = team.optString("nextCursor");
						render();
					}));
					// Going back to the root clears both the parent and the cursor.
					if (!teamParent.isEmpty()) page.addView(ui.button("返回我的团队", () -> {
						teamParent = teamCursor = "";
						render();
					}));
				});
		});
	}

	private void activities() {
		get(query("campaigns"), response -> {
			LinearLayout page = body();
			JSONArray campaigns = NativeUi.array(response, "items");
			if (campaigns.length() == 0) row(page, "暂无活动", "活动由所属组织发布");
			for (int i = 0; i < campaigns.length(); i++) {
				JSONObject campaign = campaigns.optJSONObject(i);
				JSONObject participation = campaign.optJSONObject("participation");
				String kind = campaign.optString("kind");
				row(page, campaign.optString("title"), campaign.optString("status") + " · "
					+ campaign.optString("prompt") + " · " + (kind.equals("gift")
					? "礼品 " + campaign.optString("gift") : campaign.optString("reward") + " 积分"));
				if (participation != null) {
					row(page, "参与状态", participation.optBoolean("reward") ? "奖励已领取"
						: participation.optBoolean("winner") ? "已获奖，待领取" : "已参与");
				}
				// Joining is offered only for open campaigns the user has not yet joined.
				if (participation == null && campaign.optString("status").equals("open")) {
					JSONObject body = NativeUi.json("action", "participate", "id", campaign.optString("id"));
					Button submit;
					if (kind.equals("quiz")) {
						JSONArray choices = NativeUi.array(campaign, "choices");
						String[] values = new String[choices.length()];
						for (int choice = 0; choice < values.length; choice++) values[choice] = choices.optString(choice);
						// A quiz answer is sent as the index of the chosen option, not its text.
						submit = ui.button("选择答案", () -> NativeDialogs.builder(activity, api)
								.setItems(values, (dialog, option) -> submit(BIZ, NativeUi.json(
								"action", "participate", "id", campaign.optString("id"), "answer", option)))
								.show());
					} else if (kind.equals("survey")) {
						// The survey field is made during render and read when the button is
						// tapped.
						EditText answer = ui.input(page, "填写问卷", false, 1000);
						submit = ui.button("提交问卷", () -> submit(BIZ, NativeUi.json(
							"action", "participate", "id", campaign.optString("id"), "response", answer.getText().toString())));
					} else {
						submit = ui.button("参与活动", () -> submit(BIZ, body));
					}
					page.addView(submit);
				}
				// Claiming is offered to winners without a reward, except for gift campaigns.
				if (participation != null && participation.optBoolean("winner")
					&& !participation.optBoolean("reward") && !kind.equals("gift")) {
					page.addView(ui.button("领取奖励", () -> submit(BIZ, NativeUi.json(
						"action", "claim", "id", campaign.optString("id")))));
				}
			}
			// A nextBefore cursor that is present and not null becomes before for the next page.
			if (response.has("nextBefore") && !response.isNull("nextBefore")) {
				page.addView(ui.button("下一页活动", () -> { before = response.optString("nextBefore"); render(); }));
			}
		});
	}

	private void profile() {
		get("/api/product?action=overview", response -> {
			LinearLayout page = body();
			JSONObject profile = response.optJSONObject("profile");
			if (profile != null) row(page, profile.optString("displayName"), "@" + profile.optString("username"));
			JSONObject organization = response.optJSONObject("organization");
			if (organization != null) row(page, organization.optString("customerName"), organization.optString("welcome"));
			ui.row(page, "资料申请", "提交组织人工审核", () -> open("identity"));
		});
	}

	private void identity() {
		get(query("overview"), overview -> {
			JSONObject capabilities = overview.optJSONObject("capabilities");
			// The capabilities flag decides between the business identity record and the product
			// profile list with its submission form.
			if (capabilities != null && capabilities.optBoolean("identity")) get(query("identity"), response -> {
				LinearLayout page = body();
				JSONObject record = response.optJSONObject("identity");
				if (record != null) row(page, record.optString("name"), record.optString("document")
					+ " · " + record.optString("status"));
				row(page, "身份资料审核", "所属组织人工审核，不代表权威实名认证；此原生候选暂不收集证件原文");
			});
			else get("/api/product?action=profiles", response -> {
				LinearLayout page = body();
				JSONArray records = NativeUi.array(response, "items");
				for (int i = 0; i < records.length(); i++) {
					JSONObject record = records.optJSONObject(i);
					row(page, record.optString("name"), record.optString("department") + " · "
						+ record.optString("status") + " " + record.optString("reason"));
				}
				EditText name = ui.input(page, "姓名或展示名称", false, 48);
				EditText department = ui.input(page, "部门", false, 80);
				EditText note = ui.input(page, "说明", false, 300);
				page.addView(ui.button("提交组织资料审核", () -> submit("/api/product", NativeUi.json(
					"action", "profile-submit", "name", name.getText().toString(),
					"department", department.getText().toString(), "note", note.getText().toString()))));
			});
		});
	}

	private void collections() {
		get(query("overview"), overview -> {
			LinearLayout page = body();
			JSONObject capabilities = overview.optJSONObject("capabilities");
			// Records are listed only when the collections capability is on.
			if (capabilities != null && capabilities.optBoolean("collections")) get(query("collections"),
				response -> {
					JSONArray records = NativeUi.array(response, "items");
					for (int i = 0; i < records.length(); i++) {
						JSONObject record = records.optJSONObject(i);
						row(page, record.optString("label"), record.optString("method")
							+ " · " + record.optString("account"));
					}
					row(page, "资料提交", "此候选仅展示已脱敏资料；原生敏感资料提交尚未开放");
				});
			else row(page, "收款资料暂未开通", "未启用真实支付或银行连接");
		});
	}

	private void withdrawals() {
		get(query("overview"), overview -> get(query("withdrawals"), response -> {
			LinearLayout page = body();
			JSONObject capabilities = overview.optJSONObject("capabilities");
			JSONObject account = overview.optJSONObject("account");
			// Amounts are in cents: 12345 shows as 123.45. The frozen amount is left out when
			// ui.wx is set.
			if (account != null) row(page, "资金账户", ui.wx
				? String.format(Locale.ROOT, "可用 %.2f 元", account.optLong("available") / 100.0)
				: String.format(Locale.ROOT, "可用 %.2f 元 · 冻结 %.2f 元",
					account.optLong("available") / 100.0, account.optLong("frozen") / 100.0));
			String title;
			String detail;
			if (capabilities != null && capabilities.optBoolean("withdrawals")) {
				title = "提现提交";
				detail = "原生敏感收款资料链未验收；暂不新增申请";
			} else {
				title = "新提现暂未开通";
				detail = "保留已有记录查看及待审取消能力";
			}
			row(page, title, detail);
			JSONArray records = NativeUi.array(response, "items");
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.optJSONObject(i);
				row(page, record.optString("amount") + " 分",
					record.optString("status") + " · " + record.optString("reason"));
				if (record.optString("status").equals("pending")) {
					// expectedVersion carries the record's version, so the cancel applies to the
					// state that was displayed.
					page.addView(ui.button("取消待审申请", () -> submit(BIZ, NativeUi.json(
						"action", "withdrawal-cancel", "id", record.optString("id"),
						"expectedVersion", record.optLong("version")))));
				}
			}
		}));
	}

	private void notices() {
		get(BASE + "/community/settings", settings -> get(BASE + "/community/notices", response -> {
			LinearLayout page = body();
			// The brand name falls back to the page title when the settings do not provide one.
			row(page, settings.optString("brandName", "公告与联系"), settings.optString("welcome")
				+ "\n" + settings.optString("officialContact"));
			JSONArray notices = NativeUi.array(response, "items");
			for (int i = 0; i < notices.length(); i++) {
				JSONObject notice = notices.optJSONObject(i);
				row(page, notice.optString("title"), notice.optString("body"));
			}
		}));
	}

	private void security() {
		get("/api/security/sessions", response -> {
			LinearLayout page = body();
			JSONArray sessions = NativeUi.array(response, "sessions");
			for (int i = 0; i < sessions.length(); i++) {
				JSONObject session = sessions.optJSONObject(i);
				row(page, session.optBoolean("current") ? "当前登录" : "其他登录", NativeDates.format(session.optLong("expiresAt")));
				// Only sessions other than the current one can be revoked.
				if (!session.optBoolean("current")) page.addView(ui.button("撤销登录", () -> submit(
					"/api/security/sessions/revoke",
					NativeUi.json("sessionId", session.optString("sessionId")))));
			}
			EditText oldPassword = ui.input(page, "当前密码", true, 128);
			EditText newPassword = ui.input(page, "新密码", true, 128);
			// Both fields are cleared before the request; this write goes straight to the API and
			// is not journaled.
			page.addView(ui.button("修改密码", () -> {
				String password = oldPassword.getText().toString();
				String replacement = newPassword.getText().toString();
				oldPassword.setText("");
				newPassword.setText("");
				long token = state.current();
				long epoch = api.epoch();
				api.post("/api/security/password", NativeUi.json(
					"currentPassword", password, "newPassword", replacement)).whenComplete((ignored, throwable) -> {
						if (!current(token, epoch)) return;
						if (throwable != null) error(throwable);
						else ui.status("密码已修改，钱包解锁状态已失效");
					});
			}));
		});
	}

	/**
	 * Keeps the conversation object so render() and refresh can rebuild the group page.
	 */
	void group(JSONObject value) {
		if (value == null) return;
		owner = api.user().optString("id");
		group = value;
		section = "group";
		render();
	}

	private void groupPage() {
		JSONObject value = group;
		if (value == null) return;
		String id = value.optString("id");
		get("/api/conversations/" + NativeMainActivity.enc(id) + "/policy", response -> {
			JSONObject policy = response.optJSONObject("policy");
			// Policy fields may come nested under policy or at the top level of the reply.
			if (policy != null) response = policy;
			LinearLayout page = body();
			row(page, "群公告", response.optString("announcement", "暂无公告"));
			row(page, "发言时段", response.optString("startMinute") + " - "
				+ response.optString("endMinute") + "（Asia/Shanghai）");
			get("/api/conversations/" + NativeMainActivity.enc(id) + "/members?view=directory&limit=50", members -> {
				JSONArray items = NativeUi.array(members, "members");
				for (int i = 0; i < items.length(); i++) {
					JSONObject member = items.optJSONObject(i);
					row(page, member.optString("displayName"), member.optString("role")
						+ (member.optBoolean("online") ? " · 当前在线" : ""));
				}
			});
		});
	}

	/**
	 * done is stored before submitting and runs only if transmit() confirms the forward.
	 */
	void forward(String source, long id, String target, Runnable done) {
		owner = api.user().optString("id");
		afterSubmit = done;
		submit("/api/plugins/media/forwards", NativeUi.json(
			"sourceConversationId", source, "targetConversationId", target,
			"messageIds", new JSONArray().put(id)));
	}

	/**
	 * The callback is kept here as well, and the customer helper drives the cash screen.
	 */
	void cash(JSONObject message, Runnable done) {
		owner = api.user().optString("id");
		afterSubmit = done;
		customer.openCash(message, done);
	}

	void packet(String id, Runnable done) {
		owner = api.user().optString("id");
		afterSubmit = done;
		customer.openPacket(id, done);
	}

	boolean onActivityResult(int request, int resultCode, Intent data) {
		return customer.onActivityResult(request, resultCode, data);
	}

	void leave() {
		customer.leave();
	}

	/**
	 * Marks the screens closed so pending replies and disk callbacks do nothing, then closes the
	 * customer helper.
	 */
	void close() {
		closed = true;
		customer.close();
	}

	/**
	 * The journal is closed apart from close(), so disk work can finish after the UI has stopped.
	 */
	void closeStorage() {
		journal.close();
	}

}
