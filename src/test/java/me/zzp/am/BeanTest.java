/*
 * Checks mapping in both directions on H2. Rows become Member beans, with underscore columns
 * matching camelCase properties, an is_ prefixed column matching a boolean property, and a
 * timestamp filling a Date. Beans become Records through Record.from, with underscore keys by
 * default or camelCase keys when asked. A record built from one bean is inserted and read back as
 * a bean.
 */
package me.zzp.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BeanTest {

    public static class Member {
        /**
         * Starts at -1 so the test can tell that a null column left the field untouched instead of
         * writing 0.
         */
        private long age = -1;
        private String userName;
        private boolean active;
        private Date createdAt;

        public long getAge() {
            return age;
        }

        public void setAge(long age) {
            this.age = age;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(Date createdAt) {
            this.createdAt = createdAt;
        }
    }

    @Test
    void rowsBecomeBeansAndBeansRecords() {
        try (Ao ao = Databases.open("h2")) {
            Databases.create(ao, "h2", "members", "user_name varchar(20), is_active boolean, age int, created_at timestamp");
            ao.execute("insert into members (user_name, is_active, age, created_at) values (?, ?, ?, current_timestamp)", "ann", true, 30);

            Member member = ao.all(Member.class, "select * from members").get(0);
            assertEquals("ann", member.getUserName());
            assertTrue(member.isActive());
            assertEquals(30L, member.getAge());
            assertNotNull(member.getCreatedAt());

            // active arrives as the plain column false, and the null age is expected to leave age
            // at -1.
            Member other = ao.one(Member.class, "select user_name, false as active, null as age from members");
            assertFalse(other.isActive());
            assertEquals(-1L, other.getAge());
            // The upper-case key USER_NAME still sets userName, and to(other) returns the bean it
            // filled.
            assertEquals("bob", Record.of("USER_NAME", "bob").to(other).getUserName());

            Record record = Record.from(member);
            // The key set is expected to be user_name, is_active, age and created_at. The boolean
            // getter isActive gives is_active rather than active.
            assertEquals(Set.of("user_name", "is_active", "age", "created_at"), record.keySet());
            assertEquals(Set.of("userName", "isActive", "age", "createdAt"), Record.from(member, Record.NamingConvention.CamelCase).keySet());
            // The record holds ann's values with only user_name replaced. The returned record also
            // carries the generated id, which is used to look the row up again.
            Record saved = ao.insert("members", record.set("user_name", "bob"));
            assertEquals(List.of("bob", true, 30), List.of(saved.get("user_name"), saved.get("is_active"), saved.get("age")));
            assertEquals("bob", ao.one("select * from members where id = ?", saved.get("id")).as(Member.class).getUserName());
        }
    }

}
