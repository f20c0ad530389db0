/*
 * Demonstrates a round trip on a books table in an SQLite file. The table is dropped and
 * recreated, two rows are inserted, and one of them is upserted by its unique title. All rows are
 * then printed as records, and the larger ones as Book beans through a bound parameter. Finally a
 * transaction whose body throws is run, and the row count shows that the delete inside it did not
 * stay.
 */
import me.zzp.am.Ao;
import me.zzp.am.Record;
import me.zzp.am.ex.TransactionException;

/**
 * Opens an SQLite file under target/, saves and reads records, and rolls a transaction back.
 */
public class Example {

    /**
     * The selected columns title and pages match this bean's properties, so ao.all(Book.class,
     * ...) can return each row as a Book.
     */
    public static class Book {
        private String title;
        private int pages;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getPages() {
            return pages;
        }

        public void setPages(int pages) {
            this.pages = pages;
        }
    }

    public static void main(String[] args) {
        try (Ao ao = Ao.open("jdbc:sqlite:target/example.db")) {
            ao.execute("drop table if exists books");
            // The unique title is what the later upsert collides on.
            ao.execute("create table books (id integer primary key autoincrement, title varchar(50) unique, pages int)");
            ao.insert("books", Record.of("title", "Dune", "pages", 412));
            ao.insert("books", Record.of("title", "Emma", "pages", 474));
            // "Dune" already exists, so this is expected to change its pages to 896 rather than
            // add a third row.
            ao.upsert("books", Record.of("title", "Dune", "pages", 896));
            for (Record book : ao.all("select * from books order by title")) {
                System.out.println(book);
            }
            // The ? is bound to 450, so after the upsert both Dune (896) and Emma (474) are
            // printed.
            for (Book book : ao.all(Book.class, "select title, pages from books where pages > ?", 450)) {
                System.out.println(book.getTitle() + ": " + book.getPages() + " pages");
            }
            try {
                // The body throws after the delete, so the delete is expected to be undone. The
                // failure arrives as a TransactionException whose cause is the
                // IllegalStateException.
                ao.tx(() -> {
                    ao.execute("delete from books");
                    throw new IllegalStateException("changed my mind");
                });
            } catch (TransactionException e) {
                System.out.println("rolled back: " + e.getCause().getMessage());
            }
            // Prints 2, since the rolled-back delete removed nothing.
            System.out.println(ao.value("select count(*) from books") + " books kept");
        }
    }

}
