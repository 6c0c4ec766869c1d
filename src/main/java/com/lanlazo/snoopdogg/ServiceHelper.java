package com.lanlazo.snoopdogg;

// Marks the app's helper services (AudioCacheService).
public interface ServiceHelper {
}
