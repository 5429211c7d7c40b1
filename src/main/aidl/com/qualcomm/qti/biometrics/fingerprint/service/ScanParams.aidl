package com.qualcomm.qti.biometrics.fingerprint.service;

parcelable ScanParams;
