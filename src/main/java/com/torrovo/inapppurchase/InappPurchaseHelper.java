/*
 * Wraps an IabHelper for in-app billing in one shared instance and drives a chain of asynchronous
 * steps. setup opens the billing connection. On success the configured items' store ids are
 * queried, prices are refreshed from the returned details, and any item already owned is consumed.
 * A purchase started through launchPurchaseFlow completes once the host activity passes its result
 * to onActivityResult, and a successful purchase is consumed at once, so items are handled as
 * consumables. After its own handling, each step is passed on to the registered InappSetupListner.
 */
package com.torrovo.inapppurchase;

import android.app.Activity;
import android.content.Intent;

import com.torrovo.inappurchase.utils.IabHelper;
import com.torrovo.inappurchase.utils.IabResult;
import com.torrovo.inappurchase.utils.Inventory;
import com.torrovo.inappurchase.utils.Purchase;
import com.torrovo.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class InappPurchaseHelper implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener, com.torrovo.inappurchase.utils.IabHelper.QueryInventoryFinishedListener, com.torrovo.inappurchase.utils.IabHelper.OnConsumeMultiFinishedListener, com.torrovo.inappurchase.utils.IabHelper.OnConsumeFinishedListener
{
	protected Activity activity;
	protected IabHelper iabHelper;
	/**
	 * Created eagerly, but its fields stay null until setup runs, so purchase and result calls do
	 * nothing before then.
	 */
	private static InappPurchaseHelper instance=new InappPurchaseHelper();
	
	InappSetupListner onInappPurchaseListner;
	
	List<PurchaseItem> items;
	
	/**
	 * Request code used for every purchase launch; the same code comes back in the activity result
	 * that onActivityResult passes on.
	 */
	private static final int InappPurchaseRequestCode = 1000;
	public static InappPurchaseHelper getInstance()
	{
		return instance;
	}
	
	private InappPurchaseHelper(){}
	
	public void setOnInappPurchaseListner(InappSetupListner _onInappPurchaseListner)
	{
		this.onInappPurchaseListner=_onInappPurchaseListner;
	}
	
	/**
	 * Each call replaces the helper, item list and listener. _items must be non-null because the
	 * setup callback iterates over it. Completion arrives asynchronously in onIabSetupFinished.
	 */
	public void setup(Activity _activity, String base64PublicKey,List<PurchaseItem> _items,InappSetupListner _InappPurchaseListner)
	{
        activity=_activity;
		iabHelper=new IabHelper(activity, base64PublicKey);
		
		items=_items;
		
		onInappPurchaseListner=_InappPurchaseListner;
	
		iabHelper.startSetup(this);
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		
		if(result.isSuccess())
		{
			List<String> fetchIds=new ArrayList<String>();
			
			for(int i=0;i<items.size();i++)
			{
				fetchIds.add(items.get(i).getItemStoreId());
			}
			
			// The first argument also requests product details, which onQueryInventoryFinished
			// uses to refresh prices.
			iabHelper.queryInventoryAsync(true, fetchIds, this);
		}
		
		// The listener hears about setup even when it fails. On success it is told before the
		// inventory query has returned.
		if(onInappPurchaseListner!=null)
		{
			onInappPurchaseListner.onIabSetupFinished(result);
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		
		if(result.isSuccess() && inv!=null)
		{
			List<Purchase> puList=new ArrayList<Purchase>();
			for(int i=0;i<items.size();i++)
			{
				if(inv.hasDetails(items.get(i).getItemStoreId()))
				{
				   items.get(i).updatePrice(inv.getSkuDetails(items.get(i).getItemStoreId()));
				}

				if(inv.hasPurchase(items.get(i).getItemStoreId()))
				{
				
				   puList.add(inv.getPurchase(items.get(i).getItemStoreId()));
				}
			}
			// Several owned items are consumed in one batch call, exactly one uses the single-item
			// call, and none owned means no call; both calls report back through
			// onConsumeFinished.
			if(puList.size()>1)
			{
			   iabHelper.consumeAsync(puList, this);
			}
			
			if(puList.size()==1)
			{
			  iabHelper.consumeAsync(puList.get(0), this);
			}
			
		}
		
		// Runs whether or not the query succeeded; on success the items already carry updated
		// prices when the listener sees them.
		if(onInappPurchaseListner!=null)
		{
		  onInappPurchaseListner.onQueryInventoryFinished(result, inv);
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		LogUtils.d("onIabPurchaseFinished");
		// Only a successful purchase is consumed, so the item can be bought again; the listener is
		// told of failures as well.
		if(result.isSuccess())
		{
			iabHelper.consumeAsync(info, this);
		}
		
		if(onInappPurchaseListner!=null)
		{
			onInappPurchaseListner.onIabPurchaseFinished(result, info);
		}
	}

	@Override
	public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
	{
		if (purchases != null) {
			// Results are matched to purchases by index, so both lists must be the same length.
			for (int i = 0; i < purchases.size(); i++)
			{
				onConsumeFinished(purchases.get(i), results.get(i));
			}
		}
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result)
	{
		if(result.isSuccess())
	    {
			
	    }
		if(onInappPurchaseListner!=null)
	    {
	     onInappPurchaseListner.onConsumeFinished(purchase, result);
	    }
	}
	
	/**
	 * Both overloads do nothing until setup has created iabHelper; the outcome returns through
	 * onActivityResult and then onIabPurchaseFinished.
	 */
	public void launchPurchaseFlow(PurchaseItem item)
	{
		if(iabHelper!=null)
		{
			iabHelper.launchPurchaseFlow(activity, item.getItemStoreId(), InappPurchaseRequestCode, this);
		}
	}
	
	public void launchPurchaseFlow(String itemStoreID)
	{
		if(iabHelper!=null)
		{
			iabHelper.launchPurchaseFlow(activity,itemStoreID, InappPurchaseRequestCode, this);
		}
	}
	
	/**
	 * Must be called from the host activity's own result handler so that iabHelper receives the
	 * outcome of a launched purchase; the activity argument is not used here.
	 */
	public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data)
	{
		if(iabHelper!=null)
		{
			iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	public List<PurchaseItem> getItems()
	{
		return items;
	}
	
	/**
	 * Callbacks the helper fires after its own handling of each billing step, one method per step.
	 */
	public interface InappSetupListner
	{
		 public void onIabSetupFinished(IabResult result);
		 public void onQueryInventoryFinished(IabResult result, Inventory inv);
		 public void onIabPurchaseFinished(IabResult result, Purchase info);
		 public void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
