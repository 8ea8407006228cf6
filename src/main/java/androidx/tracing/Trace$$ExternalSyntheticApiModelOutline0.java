/*
 * Gathers one-line static helpers that construct, cast or return the class of topics API, class
 * loader, collection and future types, so each such use sits in its own small method. The seven
 * no-argument void methods have empty bodies and do nothing when called.
 */
package androidx.tracing;

import android.adservices.topics.GetTopicsRequest;
import android.adservices.topics.GetTopicsResponse;
import android.adservices.topics.Topic;
import android.adservices.topics.TopicsManager;

import dalvik.system.DelegateLastClassLoader;

import java.util.Collection;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Spliterator;
import java.util.concurrent.CompletableFuture;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static void noOpFifth() {
    }

    public static void noOpFirst() {
    }

    public static void noOpSeventh() {
    }

    public static void noOpFourth() {
    }

    public static void noOpSecond() {
    }

    public static void noOpSixth() {
    }

    public static void noOpThird() {
    }

    public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }

    public static DelegateLastClassLoader newDelegateLastClassLoader(String pathList, ClassLoader parent) {
        return new DelegateLastClassLoader(pathList, parent);
    }

    /**
     * The cast throws ClassCastException for a non-null object of another type, while null passes
     * through as null; toTopic and toTopicsManager behave the same way.
     */
    public static GetTopicsResponse toGetTopicsResponse(Object response) {
        return (GetTopicsResponse) response;
    }

    public static Topic toTopic(Object topic) {
        return (Topic) topic;
    }

    public static Class topicsManagerClass() {
        return TopicsManager.class;
    }

    public static TopicsManager toTopicsManager(Object manager) {
        return (TopicsManager) manager;
    }

    /**
     * Uses the collection's own spliterator, so a null collection throws NullPointerException.
     */
    public static Spliterator spliterator(Collection collection) {
        return collection.spliterator();
    }

    /**
     * A null comparator makes the queue order elements by their natural ordering.
     */
    public static PriorityQueue newPriorityQueue(Comparator comparator) {
        return new PriorityQueue(comparator);
    }

    /**
     * The returned future starts incomplete until something completes it.
     */
    public static CompletableFuture newCompletableFuture() {
        return new CompletableFuture();
    }
}
