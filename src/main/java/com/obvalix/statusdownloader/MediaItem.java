/*
 * Data holder used both for local video listings and for server content: the same class stores
 * file fields (path, size, timestamps, duration) and the quote, fact and author fields parsed from
 * JSON, and any field that is never set stays null or zero. It implements Serializable, so
 * instances can be written with Java serialization. Its compareTo only tests whether two items
 * have the same date text.
 */
package com.obvalix.statusdownloader;

import java.io.Serializable;

class MediaItem implements Comparable, Serializable {

    /**
     * Counts such as likes and views are kept as strings, exactly as read from JSON.
     */
    private String fileName, dateText, description, likes, likeState, duration, tagId;
    private String quoteId, factId, titleHindi, imageUrl, authorId, authorName, authorImage, tagName;
    /**
     * index and count are plain ints, so they default to 0 when never set.
     */
    private int index, count;
    private String views, title, caption, tags;
    /**
     * Public field that also has a setter and a getter; for tree documents it holds a content URI
     * string rather than a file path.
     */
    public String filePath;
    /**
     * Boxed Longs, so they stay null on server items that never call setSize or setLastModified;
     * unboxing an unset value throws NullPointerException.
     */
    private Long size, lastModified;

    public MediaItem() {
    }

    public void setAuthorImage(String authorImage) {
        this.authorImage = authorImage;
    }

    void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    void setIndex(int index) {
        this.index = index;
    }

    void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    /**
     * Takes a Long, so the primitive timestamps passed by FileLoader are autoboxed.
     */
    void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public void setCount(int count) {
        this.count = count;
    }

    void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFactId(String factId) {
        this.factId = factId;
    }

    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    void setSize(Long size) {
        this.size = size;
    }

    void setLikeState(String likeState) {
        this.likeState = likeState;
    }

    void setLikes(String likes) {
        this.likes = likes;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    void setQuoteId(String quoteId) {
        this.quoteId = quoteId;
    }


    void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }


    void setDateText(String text) {
        this.dateText = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleHindi(String titleHindi) {
        this.titleHindi = titleHindi;
    }

    void setCaption(String caption) {
        this.caption = caption;
    }

    void setViews(String views) {
        this.views = views;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getAuthorImage() {
        return authorImage;
    }

    String getAuthorName() {
        return authorName;
    }

    @Override
    public int compareTo(Object other) {
        // Gives 0 when both items hold equal dateText and 1 otherwise. The cast throws
        // ClassCastException for any other type, and a null dateText on the argument throws
        // NullPointerException.
        MediaItem that = (MediaItem) other;
        return (that.dateText.equals(this.dateText)) ? 0 : 1;
    }

    public String getTagName() {
        return tagName;
    }

    int getIndex() {
        return index;
    }

    String getDescription() {
        return description;
    }

    public int getCount() {
        return count;
    }

    String getDuration() {
        return duration;
    }

    public String getFactId() {
        return factId;
    }

    String getImageUrl() {
        return imageUrl;
    }

    Long getSize() {
        return size;
    }

    String getLikeState() {
        return likeState;
    }

    String getLikes() {
        return likes;
    }

    String getFileName() {
        return fileName;
    }

    String getQuoteId() {
        return quoteId;
    }

    String getFilePath() {
        return filePath;
    }

    public String getTags() {
        return tags;
    }

    String getDateText() {
        return dateText;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleHindi() {
        return titleHindi;
    }

    String getCaption() {
        return caption;
    }

    String getViews() {
        return views;
    }
}
