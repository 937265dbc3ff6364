/*
 * Defines the fixed set of log levels the SDK recognises.
 */
package com.velrator.api;

/**
 * 日志等级
 *
 */
public enum SDKLogLevel {
    /**
     * Each constant's ordinal follows this declaration order, from 0 to 2.
     */
    DEBUG, INFO, ERROR
}
