package com.qualcomm.qti.biometrics.fingerprint.service;

public final class R {}
