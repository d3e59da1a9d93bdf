package com.drarano.framework.protocol.entity;

/**
 * One module of a device, listed beside its VM entries; no member of it is read, so it holds none.
 */
public class ModuleInfo {
}
