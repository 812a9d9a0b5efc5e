/*
 * Holds one app-wide undo stack. saveUndo pushes an object, undo pops the newest and calls its
 * doUndo, and clearAllUndo calls clearUndo on each object before emptying the list.
 */
package com.selverel.virtualdentistshare.utils;

import java.util.ArrayList;

public class UndoControl {
	public UndoControl()
	{
		
	}
	
	public static ArrayList<UndoInterface>undoList = new ArrayList<UndoInterface>();
	
	
	public static void saveUndo(UndoInterface object)
	{
		undoList.add(object);
	}
	
	public static void clearAllUndo()
	{
		for(int i=0;i<undoList.size();i++)
		{
			undoList.get(i).clearUndo();
		}
		undoList.clear();
	}
	
	
	public static void undo()
	{
		// Undo on an empty stack does nothing.
		if(!undoList.isEmpty())
		{
			undoList.get(undoList.size()-1).doUndo();
			undoList.remove(undoList.size()-1);
		}
	}
	
	public static interface UndoInterface
	{
		public void saveUndo();
		
		public void doUndo();
		
		public void clearUndo();
	}
}
