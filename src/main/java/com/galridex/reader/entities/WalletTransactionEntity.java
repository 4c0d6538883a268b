/*
 * Records one wallet movement with its title, amount, the balance after it, its date and an expiry
 * date, as a serializable bean.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A credit or debit of the user's wallet.
 */
public class WalletTransactionEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    /**
     * Nothing here ties the sign of the amount to credit or debit, nor checks it against
     * closingBalance.
     */
    private long amount;
    private long closingBalance;
    /**
     * Both dates are kept as text and never parsed here.
     */
    private String date;
    private String expiryDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getClosingBalance() {
        return closingBalance;
    }

    public void setClosingBalance(long closingBalance) {
        this.closingBalance = closingBalance;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
}
