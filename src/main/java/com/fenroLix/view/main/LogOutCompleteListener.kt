/*
 * When the task completes successfully with a non-empty string result, that string is passed to
 * tokenRepository.deleteToken; failed tasks and empty results are ignored.
 */
package com.fenroLix.view.main

import android.text.TextUtils

import com.fenroLix.apijson.repository.TokenRepository
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class LogOutCompleteListener(private val tokenRepository: TokenRepository
    ) : OnCompleteListener<String>
{
    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful){
            if (!TextUtils.isEmpty(task.getResult().toString())) {
                tokenRepository.deleteToken(task.getResult().toString())
            }

        }

    }
}
