/*
 * Time helpers pinned to the America/Sao_Paulo zone, giving a day-and-block key and a movie row
 * title that changes with weekday and hour.
 */
package com.evsanix.app;

import java.time.ZoneId;
import java.time.ZonedDateTime;

final class HomePeriod {
    static ZonedDateTime now() {
        return ZonedDateTime.now(ZoneId.of("America/Sao_Paulo"));
    }

    static String key() {
        ZonedDateTime current = now();
        // Hours 0–11 map to 0, 12–17 to 1 and 18–23 to 2, so 14:30 gives the date plus ":1".
        int block = current.getHour() < 12 ? 0 : current.getHour() < 18 ? 1 : 2;
        return current.toLocalDate() + ":" + block;
    }

    static String movies(ZonedDateTime current) {
        if (current.getDayOfWeek().getValue() >= 5) return "Filmes para este fim de semana";
        if (current.getHour() < 12) return "Filmes para esta manhã";
        if (current.getHour() < 18) return "Filmes para esta tarde";
        return "Filmes para esta noite";
    }
}
