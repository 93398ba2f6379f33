/*
 * Builds the list of purchasable items from an XML asset. Each item element yields one
 * PurchaseItem, whose store id, name, price text and integer value come from the first text node
 * of its id, name, price and value children.
 */
package com.torrovo.inapppurchase;

import android.content.Context;

import com.torrovo.utils.AssetsUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PurchaseItemStore
{
	public static ArrayList<PurchaseItem> loadStoreItems(Context context,String pathXML)
	{
		ArrayList<PurchaseItem> items=new ArrayList<PurchaseItem>();
		
		Document doc = AssetsUtils.getXMLDocument(context, pathXML);
		
		NodeList listItems=doc.getElementsByTagName("item");
		
		for(int i=0;i<listItems.getLength();i++)
		{
			Element node=(Element)listItems.item(i);
		 
			PurchaseItem item=new PurchaseItem();
			// A missing child element, or one without text, makes this chain throw instead of
			// skipping the item.
			item.setItemStoreId(node.getElementsByTagName("id").item(0).getChildNodes().item(0).getNodeValue());
			item.setName(node.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue());
			item.setPrice(node.getElementsByTagName("price").item(0).getChildNodes().item(0).getNodeValue());
			
			String point=node.getElementsByTagName("value").item(0).getChildNodes().item(0).getNodeValue();
		  
			// A non-numeric value throws NumberFormatException and aborts the whole load.
			item.setValue(Integer.parseInt(point));
			
			items.add(item);
		}
		
		return items;
	}
}
