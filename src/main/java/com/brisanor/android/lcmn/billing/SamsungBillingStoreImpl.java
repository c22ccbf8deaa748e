/*
 * Connects the app's billing interface to the Samsung in-app purchase helper. Buying a
 * publication, refreshing prices and restoring owned items each start an asynchronous helper call
 * and report through the caller's CompletionHandler from inside the listener. These three calls
 * need the item group ID read from resources in the constructor; without it they fail at once.
 * Owned items are marked on the Publication entity and recorded through the persistence provider,
 * which must be set through setPersistenceProvider before any purchase is processed. Store prices
 * are written into Price rows of the library database, and a restore may post a
 * BillingPurchasesRestoredEvent on the default EventBus.
 */
package com.brisanor.android.lcmn.billing;

import android.content.Context;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.billing.util.PurchaseInfo;
import com.brisanor.android.lcmn.events.BillingPurchasesRestoredEvent;
import com.brisanor.android.lcmn.models.database.DaoSession;
import com.brisanor.android.lcmn.models.database.Price;
import com.brisanor.android.lcmn.models.database.PriceDao;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PurchaseType;
import com.brisanor.android.lcmn.models.database.Subscription;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.PublicationStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamsungBillingStoreImpl implements IBillingStoreImpl {

	// TAG
	private static final String TAG = "SamsungBillingStoreImpl";

	// format of IBilling date fields
	private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss";
	// mode of service
	private static final int MODE = 0;

	// logger
	private final Logger logger = LoggerFactory.getLogger(SamsungBillingStoreImpl.class);

	// Samsung store item group
	private String mItemGroupId = null;

	// billings helper
	private SamsungIapHelper mBillingsHelper;
	// persistence provider
	private BillingStorePersistenceProvider mProvider;

	/**
	 * Looks up the group ID by resource name; getIdentifier returns 0 when no such string resource
	 * exists, so mItemGroupId stays null and every purchase, price or restore call then fails
	 * immediately.
	 */
	SamsungBillingStoreImpl() {
		// billings helper
		Context applicationContext = ApplicationManager.getInstance()
				.getApplicationContext();
		mBillingsHelper = SamsungIapHelper.getInstance(applicationContext,
				MODE);

		// configure item group
		int stringResId = applicationContext.getResources().getIdentifier(
				"samsung_store_group_id", "string",
				applicationContext.getPackageName());
		if (stringResId != 0) {
			mItemGroupId = applicationContext.getResources().getString(
					stringResId);
		}
	}

	@Override
	public BillingStorePersistenceProvider getPersistenceProvider() {
		return mProvider;
	}

	@Override
	public void setPersistenceProvider(BillingStorePersistenceProvider provider) {
		mProvider = provider;
	}

	@Override
	public void launchPurchaseFlowForPublication(final Publication publication,
			final BillingStore.CompletionHandler completion) {
		final String productIdentifier = publication.getProductIdentifier();
		// The group ID check runs before the store is contacted, and completion is called
		// directly, so callers must pass a non-null handler.
		if (mItemGroupId == null) {
			// there was an error!
			logger.error(
					"Product " + publication.getName() + " purchase failed",
					"item group ID is not set");
			completion.onFailure();
			return;
		}

		mBillingsHelper.startPayment(mItemGroupId, productIdentifier, true,
				new OnPaymentListener() {

					// Branches on the error code: -1003 (already owned) starts an inbox lookup so
					// the existing purchase is still recorded and reported as success, any other
					// non-zero code fails, and zero records the returned PurchaseVo.
					@Override
					public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
						// -1003: item is already purchased
						if (errorVo.getErrorCode() == -1003) {
							// notify that we own item
							mBillingsHelper.getItemInboxList(mItemGroupId, 1,
									Integer.MAX_VALUE, "20000101", "20300101",
									new OnGetInboxListener() {

										// The inbox query asks for items 1 to Integer.MAX_VALUE of
										// the group in one call, so the product is searched among
										// every owned item returned.
										@Override
										public void onGetItemInbox(
												ErrorVo errorVo,
												ArrayList<InboxVo> inboxVoList) {
											// check for errors
											if (errorVo.getErrorCode() != 0) {
												logger.error(
														errorVo.getErrorString(),
														errorVo);
												completion.onFailure();
											} else {
												// everything ok
												// find InboxVO for our product
												InboxVo inboxVo = getInboxVOForProduct(
														productIdentifier,
														inboxVoList);
												// The store reported ownership but the inbox has no
												// entry with this item id, so the purchase is
												// reported as failed and nothing is recorded.
												if (inboxVo == null) {
													logger.error(
															"Cannot find InboxVO for product "
																	+ productIdentifier,
															inboxVoList);
													completion.onFailure();
												} else {
													// Uses the InboxVo overload, which records a null
													// order id because inbox entries are not read for a
													// purchase id here.
													processPurchasedPublication(
															publication,
															inboxVo);
													completion.onSuccess();
												}
											}
										}
									});
						} else if (errorVo.getErrorCode() != 0) {
							logger.error(errorVo.getErrorString(), errorVo);
							completion.onFailure();
						} else {
							// everything ok - process payment info
							processPurchasedPublication(publication,
									purchaseVo);
							completion.onSuccess();
						}

					}
				});
	}

	@Override
	public void launchPurchaseFlowForSubscription(
			Subscription subscriptionToPurchase,
			final BillingStore.CompletionHandler completion) {
	}

	@Override
	public void updateProductPrices(final List<String> productIdentifiers,
			final BillingStore.ProductPricesType productPricesType,
			final BillingStore.CompletionHandler completionHandler) {
		if (mItemGroupId == null) {
			completionHandler.onFailure();
			return;
		}

		// Requests every item of the group in one page; on a zero error code the returned items
		// are written to the database before success is reported.
		mBillingsHelper.getItemList(mItemGroupId, 1, Integer.MAX_VALUE, "10",
				0, new OnGetItemListener() {

					@Override
					public void onGetItem(ErrorVo errorVo,
							ArrayList<ItemVo> itemVoList) {
						if (errorVo.getErrorCode() != 0) {
							logger.error(errorVo.getErrorString(), errorVo);
							completionHandler.onFailure();
						} else {
							updateProductPricesFromInventory(
									productIdentifiers, itemVoList);
							completionHandler.onSuccess();
						}
					}
				});
	}

	@Override
	public void restorePurchases(final BillingStore.CompletionHandler completion) {

		// check
		if (mItemGroupId == null) {
			completion.onFailure();
			return;
		}

		// get purchase info
		mBillingsHelper.getItemInboxList(mItemGroupId, 1, Integer.MAX_VALUE,
				"20000101", "20300101", new OnGetInboxListener() {

					@Override
					public void onGetItemInbox(ErrorVo errorVo,
							ArrayList<InboxVo> inboxVoList) {
						// check ErrorVO
						if (errorVo.getErrorCode() != 0) {
							logger.error(errorVo.getErrorString(), errorVo);
							completion.onFailure();
						} else {
							// received all inbox VO objects
							boolean restoredPurchases = false;
							// Set for any item of type "02", even one with no matching local
							// subscription, so subscriptions known to the store block the deletion
							// below.
							boolean foundSubscriptionItems = false;

							// Type "01" is handled as a publication and "02" as a subscription;
							// other types, and items without a matching local entity, are skipped.
							for (InboxVo vo : inboxVoList) {
								String productIdentifier = vo.getItemId();
								if ("01".equals(vo.getType())) {
									// a publication
									Publication publication = LibraryCpgManager
											.getInstance()
											.getEntity(PublicationStore.class)
											.getPublicationWithProductIdentifier(
													productIdentifier);
									if (publication != null) {
										processPurchasedPublication(
												publication, vo);
										restoredPurchases = true;
									}
								} else if ("02".equals(vo.getType())) {
									// a subscription
									Subscription subscription = LibraryCpgManager
											.getInstance()
											.getEntity(SubscriptionStore.class)
											.getSubscriptionWithProductIdentifier(
													productIdentifier);
									if (subscription != null) {
										processPurchasedSubscription(
												subscription, vo);
										restoredPurchases = true;
									}
									foundSubscriptionItems = true;
								}
							}

							// delete all stored subscription intervals if no
							// subscription item was found
							boolean shouldPostNotification;
							// Because of the short-circuit ||, the delete call runs only when no
							// subscription item was seen and nothing was restored, and then its
							// boolean result alone decides the notification. Example: a single
							// "01" item matching a publication gives restoredPurchases true, so no
							// deletion happens and the event is posted.
							if (foundSubscriptionItems) {
								shouldPostNotification = restoredPurchases;
							} else {
								shouldPostNotification = restoredPurchases
										|| LibraryCpgManager
												.getInstance()
												.getEntity(
														SubscriptionStore.class)
												.deleteAllSubscriptionIntervalsBecauseWeDidNotFoundAnyPurchasedSubscriptionWhenRestoringHACK();
							}

							// post notification to notify that purchases were
							// restored
							if (shouldPostNotification) {
								EventBus.getDefault().post(
										new BillingPurchasesRestoredEvent());
							}

							// call completion handler
							if (completion != null) {
								// Success is reported even when nothing was restored; the event
								// above is what signals actual changes.
								completion.onSuccess();
							}
						}
					}
				});
	}

	//
	// private helper methods
	//

	// adds info about purchase
	private void processPurchasedPublication(Publication publication,
			PurchaseVo purchaseVo) {
		// mark product as purchased
		publication.setPurchaseTypeEnum(PurchaseType.SAMSUNG_NON_CONSUMABLE);
		// The purchase type is persisted on the publication before the purchase record is written.
		publication.update();

		// get date of purchase
		String dateString = purchaseVo.getPurchaseDate();

		// The store date is parsed in the yyyy.MM.dd HH:mm:ss pattern with Locale.US, so parsing
		// does not depend on the device locale.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		Date purchaseDate = null;
		try {
			purchaseDate = format.parse(dateString);
		} catch (ParseException e) {
			// An unparseable date falls back to the current time, so the record always carries a
			// purchase time.
			purchaseDate = new Date();
		}

		// store purchase info
		PurchaseInfo info = new PurchaseInfo(purchaseVo.getPurchaseId(),
				purchaseVo.getItemId(), purchaseDate.getTime(),
				purchaseVo.getJsonString());
		// Requires setPersistenceProvider to have been called; mProvider is used without a null
		// check.
		mProvider.recordPurchase(info);
	}

	// adds info about purchase
	private void processPurchasedPublication(Publication publication,
			InboxVo inboxVo) {
		// mark product as purchased
		publication.setPurchaseTypeEnum(PurchaseType.SAMSUNG_NON_CONSUMABLE);
		publication.update();

		// get date of purchase
		String dateString = inboxVo.getPurchaseDate();

		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		Date purchaseDate = null;
		try {
			purchaseDate = format.parse(dateString);
		} catch (ParseException e) {
			purchaseDate = new Date();
		}

		// store purchase info
		PurchaseInfo info = new PurchaseInfo(null, inboxVo.getItemId(),
				purchaseDate.getTime(), inboxVo.getJsonString());
		// Unlike the PurchaseVo overload, no purchase id is passed, so the stored order id is
		// null.
		mProvider.recordPurchase(info);
	}

	// subscription purchases are not processed
	private void processPurchasedSubscription(Subscription subscription,
			InboxVo inboxVo) {
	}

	// updates product prices from inventory
	private void updateProductPricesFromInventory(
			List<String> productIdentifiers, ArrayList<ItemVo> itemVoList) {
		// Lookups and new Price rows use the writable session, so queried entities and inserted
		// prices belong to the same session.
		DaoSession session = LibraryCpgManager.getInstance()
				.getEntity(LibraryPersistentStore.class).getWritableSession();
		PriceDao priceDao = LibraryCpgManager.getInstance()
				.getEntity(LibraryPersistentStore.class).getWritableSession()
				.getPriceDao();
		// Each store item's price string is applied to every local publication or subscription
		// sharing that product id; item types other than "01" and "02" are ignored.
		for (ItemVo itemVo : itemVoList) {
			String skuId = itemVo.getItemId();
			if (itemVo.getType().equals("01")) {
				List<Publication> publicationList = LibraryCpgManager
						.getInstance().getEntity(PublicationStore.class)
						.getAllPublicationsWithProductIdentifier(skuId, session);
				for (Publication publication : publicationList) {
					Price price = publication.getPrice();
					// A missing Price is inserted first so it has a row, then linked in both
					// directions and the owner updated, before the value is set and its dirty flag
					// cleared.
					if (price == null) {
						price = new Price();
						priceDao.insert(price);
						publication.setPrice(price);
						price.setPublication(publication);
						publication.update();
					}
					price.setValue(itemVo.getItemPriceString());
					price.setIsDirty(false);
					price.update();
				}
			} else if (itemVo.getType().equals("02")) {
				List<Subscription> subscriptionList = LibraryCpgManager
						.getInstance().getEntity(SubscriptionStore.class)
						.getAllSubscriptionsWithProductIdentifier(skuId, session);
				for (Subscription subscription : subscriptionList) {
					Price price = subscription.getPrice();
					// Same creation and linking sequence as for publications, with the Price
					// attached to the subscription.
					if (price == null) {
						price = new Price();
						priceDao.insert(price);
						subscription.setPrice(price);
						price.setSubscription(subscription);
						subscription.update();
					}
					price.setValue(itemVo.getItemPriceString());
					price.setIsDirty(false);
					price.update();
				}
			}
		}
	}

	/**
	 * Linear search that returns the first entry whose item id equals the product id, or null if
	 * none does; getItemId is dereferenced, so entries must have an item id.
	 */
	private InboxVo getInboxVOForProduct(String productIdentifier,
			ArrayList<InboxVo> inboxVoList) {
		for (InboxVo inboxVo : inboxVoList) {
			if (inboxVo.getItemId().equals(productIdentifier)) {
				return inboxVo;
			}
		}
		return null;
	}

}
