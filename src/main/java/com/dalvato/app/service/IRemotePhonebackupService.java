package com.dalvato.app.service;

/**
 * The remote phone backup service. Its name is the action that starts BackupService.
 */
public interface IRemotePhonebackupService {
}
