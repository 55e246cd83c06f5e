package com.weltador.model;

import java.io.Serializable;
import java.util.List;

public class CartsModel implements Serializable {

	public long store_id;
	
	public String store_name;
	
	public String amount;
	
	public long quantity;
	
	public int kinds;
	
	public List<CartsGoodsModel> goods;
	
	private boolean isCheck = false;
	
	private String message = "";
		
	/**
	 * This starts at -1 and keeps that value until setEditor is called.
	 */
	private int iEditor = -1;
	
	/**
	 * @return the isCheck
	 */
	public boolean getIscheck() {
		return isCheck;
	}

	/**
	 * @param isCheck the isCheck to set
	 */
	public void setIscheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		// String.valueOf turns a null message into the text "null" rather than returning null. The
		// field starts as an empty string.
		return String.valueOf(message);
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * @return the iEditor
	 */
	public int getEditor() {
		return iEditor;
	}

	/**
	 * @param iEditor the iEditor to set
	 */
	public void setEditor(int iEditor) {
		this.iEditor = iEditor;
	}
	
	public CartsModel(long store_id, String store_name, String amount,
			long quantity, int kinds, List<CartsGoodsModel> goods) {
		super();
		this.store_id = store_id;
		this.store_name = store_name;
		this.amount = amount;
		this.quantity = quantity;
		this.kinds = kinds;
		// The list is stored by reference, so later changes to the caller's list show through
		// goods.
		this.goods = goods;
	}

	
}
