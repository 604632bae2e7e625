/*
 * Holds an immutable snapshot of paging state: the page count, the current page number, and
 * whether moving to the next or previous page is allowed. No check ties the two flags to the
 * numbers, so callers must set them consistently. Equality and hashing cover all four values.
 */
package app.hive2;

final public class GridInfo {

    private final int pageCount, currentPageNumber;

    private final boolean isNextPagePossible, isPreviousPagePossible;

    public GridInfo(int pageCount, int currentPageNumber, boolean isNextPagePossible, boolean isPreviousPagePossible) {
        this.pageCount = pageCount;
        this.currentPageNumber = currentPageNumber;
        this.isNextPagePossible = isNextPagePossible;
        this.isPreviousPagePossible = isPreviousPagePossible;
    }

    /**
     * Builds a new instance purely from the four arguments and takes nothing from this object, so
     * every value must be passed even when it is unchanged.
     */
    public final GridInfo copy(int pageCount, int currentPageNumber, boolean isNextPagePossible, boolean isPreviousPagePossible) {
        return new GridInfo(pageCount, currentPageNumber, isNextPagePossible, isPreviousPagePossible);
    }

    public final int getCurrentPageNumber() {
        return currentPageNumber;
    }

    public final int getPageCount() {
        return pageCount;
    }

    public final boolean isNextPagePossible() {
        return isNextPagePossible;
    }

    public final boolean isPreviousPagePossible() {
        return isPreviousPagePossible;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The class is final, so this instanceof test matches exactly GridInfo and keeps equals
        // symmetric.
        if (!(o instanceof GridInfo)) {
            return false;
        }

        GridInfo gridInfo = (GridInfo) o;

        if (pageCount != (gridInfo.pageCount)) {
            return false;
        }

        if (currentPageNumber != (gridInfo.currentPageNumber)) {
            return false;
        }

        if (isNextPagePossible != (gridInfo.isNextPagePossible)) {
            return false;
        }

        return isPreviousPagePossible == gridInfo.isPreviousPagePossible;
    }

    @Override
    public int hashCode() {
        // Folds the fields in order with factor 31, booleans as 1 or 0: pageCount 3, page 1, next
        // true, previous false gives 3, then 94, then 2915, then 90365.
        int result = pageCount;
        result = 31 * result + currentPageNumber;
        result = 31 * result + ((isNextPagePossible) ? 1 : 0);
        result = 31 * result + ((isPreviousPagePossible) ? 1 : 0);

        return result;
    }

    @Override
    public String toString() {
        return "GridInfo(pageCount=" + pageCount + ", currentPageNumber=" + currentPageNumber + ", isNextPagePossible=" + isNextPagePossible + ", isPreviousPagePossible=" + isPreviousPagePossible + ")";
    }
}
