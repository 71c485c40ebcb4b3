package com.mellevia.voice_transcriber.standins;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The records the backend stand-in keeps in memory (see BackendStandIn). */
public final class BackendModel {
    private BackendModel() {
    }

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter TIME_COMPACT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    static String fmt(LocalDateTime t) {
        return t.format(TIME);
    }

    /** A package in the catalog: for sale (price > 0) or free (price 0, name contains "免费"). */
    public record Package(int id, String name, int characters, int months, int price) {
        boolean free() {
            return price == 0;
        }
    }

    /** A mailing address uploaded by /api/setaddress. */
    public record Address(int id, String name, String address, String detail, String phone) {
    }

    /** An invoice title uploaded by /api/settitle. */
    public record Title(int id, String title, String taxnum, String bank, String account,
                        String address, String phone) {
    }

    /** Feedback received by /api/report; phone is null when the sender was not logged in. */
    public record Report(String phone, String title, String content, String time) {
    }

    /** An order; paid is never set by the stand-in's payment endpoints (payment never completes). */
    public record Order(int id, String phone, int packageId, String packageName, int price,
                        LocalDateTime time, boolean paid, String prepayId, Integer invoiceId) {
        Order withPrepayId(String p) {
            return new Order(id, phone, packageId, packageName, price, time, paid, p, invoiceId);
        }

        Order withInvoice(int inv) {
            return new Order(id, phone, packageId, packageName, price, time, paid, prepayId, inv);
        }
    }

    /** An invoice requested by /api/invoice/{ids}: the orders it covers and where it goes. */
    public record Invoice(int id, String phone, List<Integer> orderIds, int price, String time,
                          String type, String status, Title title, Address address) {
    }

    /** A package a user holds, with the characters used so far. */
    static final class UserPackage {
        final int id;
        final Package pkg;
        final LocalDateTime start;
        final LocalDateTime end;
        int used;

        UserPackage(int id, Package pkg, LocalDateTime start) {
            this.id = id;
            this.pkg = pkg;
            this.start = start;
            this.end = start.plusMonths(pkg.months());
        }

        int left() {
            return Math.max(0, pkg.characters() - used);
        }

        boolean active(LocalDateTime now) {
            return now.isBefore(end) && left() > 0;
        }

        String status(LocalDateTime now) {
            if (!now.isBefore(end)) return "已过期";
            return left() > 0 ? "使用中" : "已用完";
        }
    }

    static final class User {
        final String phone;
        final String appkey;
        final List<UserPackage> packages = new ArrayList<>();
        final Map<Integer, Address> addresses = new LinkedHashMap<>();
        final Map<Integer, Title> titles = new LinkedHashMap<>();
        Integer defaultAddress;
        Integer defaultTitle;

        User(String phone, String appkey) {
            this.phone = phone;
            this.appkey = appkey;
        }
    }

    /** A session: a code pending for a phone (before login), then the logged-in phone. */
    static final class Session {
        final String token;
        String pendingPhone;
        String code;
        LocalDateTime codeTime;
        String phone;

        Session(String token) {
            this.token = token;
        }
    }
}
