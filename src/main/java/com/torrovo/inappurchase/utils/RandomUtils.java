/*
 * Helpers that pick random strings from a list and drop the strings that already appear inside a
 * given string.
 */
package com.torrovo.inappurchase.utils;

import java.util.ArrayList;
import java.util.Random;

public class RandomUtils
{
	
	/**
	 * Draws up to n entries at random without repeats by removing each pick from the caller's
	 * list, so that list changes. With n above the list size, every entry comes back in random
	 * order and the list ends empty. After an early return, the n-th pick is left in the list.
	 */
	public static ArrayList<String>  getRanDomLetter(ArrayList<String> letters,int n)
	{
		ArrayList<String> temp=new ArrayList<String>();
		
		if(n==0)
			return temp;
		
		Random rnd = new Random();
		while (letters.size() > 0) 
		{
			 int index = rnd.nextInt(letters.size());
			 temp.add(letters.get(index));
			 if(temp.size()==n)
			 {
				 return temp;
			 }
		    // remove the element to get random without repeats
		    letters.remove(index);
		}
		
		return temp;
	}
	
	public static int random(int n)
	{
		return 0;
	}
	
	public static ArrayList<String> getCleanLetter(ArrayList<String> letters,String value)
	{
		ArrayList<String> temp=new ArrayList<String>();
		
		for(int i=0;i<letters.size();i++)
		{
           // This is a substring test: with letters a, b, c and value "ab", only c is kept.
           if(value.indexOf(letters.get(i))==-1)
           {
        	   temp.add(letters.get(i));
           }
		}
		
		return temp;
	}
}
