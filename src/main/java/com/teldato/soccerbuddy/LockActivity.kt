/*
 * Shown to users without a session, this screen links to the terms and privacy pages, login,
 * registration and a close action. The terms and privacy links open InfoActivity with a caption
 * and URL and keep this screen on the back stack. Login, register and close replace it.
 */
package com.teldato.soccerbuddy

import android.content.Intent
import android.os.Bundle
import com.teldato.soccerbuddy.databinding.LockscreenBinding

class LockActivity : BaseActivity() {
    private lateinit var binding : LockscreenBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = LockscreenBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        binding.textTerms.setOnClickListener {
            // InfoActivity receives the page title in "caption" and the address in "url".
            var intent = Intent(this,InfoActivity::class.java)
            intent.putExtra("caption",getString(R.string.terms))
            intent.putExtra("url","https://buddyclub.example/vipclub/data/FP_terms.php")
            startActivity(intent)
        }

        binding.textPrivacy.setOnClickListener {
            var intent = Intent(this,InfoActivity::class.java)
            intent.putExtra("caption",getString(R.string.privacy))
            intent.putExtra("url","https://buddyclub.example/vipclub/data/FP_privacy.php")
            startActivity(intent)
        }

        binding.textLogin.setOnClickListener {
            // Finishing here means back from the login screen does not return to the lock screen.
            startActivity(Intent(this,LoginActivity::class.java))
            finish()
        }

        binding.btnClose.setOnClickListener {
            // Close leads to MainActivity without a session and finishes this screen.
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)

            finish()
        }

        binding.btnStartFree.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
            finish()
        }
    }
}
