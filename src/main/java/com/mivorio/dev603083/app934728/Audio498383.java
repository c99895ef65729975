package com.mivorio.dev603083.app934728;

public class Audio498383 extends Audio498387 {}
