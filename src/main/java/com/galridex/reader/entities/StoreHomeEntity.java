/*
 * Holds the state of one store home section as a serializable bean: its title, type, filter label,
 * query string, sort field and direction, nesting level, paging offset, loading flag, and the list
 * of BookEntity items shown in it. Several fields are public and also have accessors, so callers
 * can read or write them either way.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class StoreHomeEntity implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private String filterLabel = null;
	private String title = null;
	public boolean isLoading;
	private ArrayList<BookEntity> itemList;
	public String type;
	public String queryData = "";
	public int level = 0;
	public int skip;
	private String sortBy;
	private String sortDir;

	public StoreHomeEntity(){
		
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getType(){
		return type;
	}

    public void setQueryData(String query){
        this.queryData = query;
    }

    public String getQueryData(){
         return queryData;
    }

	public void setSortBy(String sortBy){
		this.sortBy = sortBy;
	}

	public String getSortBy(){
		return sortBy;
	}

	public void setSortDir(String sortDir){
		this.sortDir = sortDir;
	}

	public String getSortDir(){
		return sortDir;
	}
	
	public void setFilterLabel(String filterLabel){
		this.filterLabel = filterLabel;
	}

    public void setLevel(int l){
        this.level = l;
    }

    public int getLevel(){
        return level;
    }
	
	public String getFilterLabel(){
		return filterLabel;
	}

	public void setIsLoading(boolean isLoading){
		this.isLoading = isLoading;
	}

    public boolean isLoading() {
        return isLoading;
    }
	
	/**
	 * Empties the current list in place, so a caller still holding the list from getItemList sees
	 * it emptied. It does nothing while no list has been set.
	 */
	public void clearData(){
		if(itemList != null){
			itemList.clear();
		}
	}
	
	public void setItemList(ArrayList<BookEntity> itemList){
		this.itemList = itemList;
	}
	
	/**
	 * Appends to the existing list, so setItemList must have supplied one first, because itemList
	 * starts null.
	 */
	public void addItemList(ArrayList<BookEntity> itemList){
		this.itemList.addAll(itemList);
	}
	
	public ArrayList<BookEntity> getItemList(){
		return this.itemList;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public void setTitle(String title){
		this.title = title;
	}

	public void setSkip(int skip){
		this.skip = skip;
	}

	public int getSkip(){
		return this.skip;
	}
}
