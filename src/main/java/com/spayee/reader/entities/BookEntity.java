package com.spayee.reader.entities;

/**
 * One book of the reader's library or store. bookJsonObject is the server's JSON text of the book,
 * {"spayee:resource": {"id", ...}}, kept as it came so that it can be stored for offline use.
 */
public class BookEntity {
    private final String bookIdExist;
    private final String title;
    private final String author;
    private final String bookType;
    private final String thumbnailUrl;
    private final String price;
    private final String mrp;
    private final String bookJsonObject;
    private String donloadStatus;

    public BookEntity(String bookIdExist, String title, String author, String bookType, String thumbnailUrl,
                      String price, String mrp, String bookJsonObject, String donloadStatus) {
        this.bookIdExist = bookIdExist;
        this.title = title;
        this.author = author;
        this.bookType = bookType;
        this.thumbnailUrl = thumbnailUrl;
        this.price = price;
        this.mrp = mrp;
        this.bookJsonObject = bookJsonObject;
        this.donloadStatus = donloadStatus;
    }

    public String getBookIdExist() {
        return bookIdExist;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    /** "fixed", "pdf", or anything else for a reflowable book. */
    public String getBookType() {
        return bookType;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getPrice() {
        return price;
    }

    public String getMrp() {
        return mrp;
    }

    public String getBookJsonObject() {
        return bookJsonObject;
    }

    /** "Download", "Downloading" or "Remove": the label of the row's download button. */
    public String getDonloadStatus() {
        return donloadStatus;
    }

    public void setDonloadStatus(String donloadStatus) {
        this.donloadStatus = donloadStatus;
    }
}
