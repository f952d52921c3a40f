package com.pridetia.quranaudiolengkap30juz;

import java.util.concurrent.atomic.AtomicInteger;

/** Numbers unique in this process, e.g. request codes that keep PendingIntents apart. */
public final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
