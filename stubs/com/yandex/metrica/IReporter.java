package com.yandex.metrica;

/**
 * Stand-in for the AppMetrica reporter: session pauses and resumes.
 */
public interface IReporter
{
    void pauseSession();

    void resumeSession();
}
