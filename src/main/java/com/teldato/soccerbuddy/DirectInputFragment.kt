/*
 * Shows a dialog that collects a card number, expiry date and security code, prefilled from the
 * arguments "number", "expire" and "code". The arguments "price" and "special" pick the trial
 * description. The host context must implement DirectInputListener, which onAttach checks. Text
 * watchers reformat the fields while the user types and move focus from number to expiry to code.
 * OK validates the number with CardUtils and relies on the expiry watcher's error state, then
 * gives the three strings to the listener and dismisses the dialog.
 */
package com.teldato.soccerbuddy

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.teldato.soccerbuddy.databinding.CardinfoBinding

import java.util.Calendar

class DirectInputFragment : DialogFragment() {

    /**
     * Assigned in onCreateView, so onViewCreated can read it. Reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var  binding: CardinfoBinding
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CardinfoBinding.inflate(inflater, container, false)
        return binding.root
    }

    interface DirectInputListener {
        fun onFinishEditDialog(
            number: String,
            expire: String,
            code: String
        )
    }

    private lateinit var cardLogo:ImageView
    private lateinit var numberText: EditText
    private lateinit var expireText:EditText
    private lateinit var codeText: EditText
    /**
     * Taken from the context in onAttach, so it is set before OK can be pressed.
     */
    private lateinit var listener: DirectInputListener;

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A failed cast is thrown again with a message that names the context.
            listener = context as DirectInputListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement DirectInputListener")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        cardLogo = binding.cardView
        // codeText is assigned first because the expiry watcher moves focus to it.
        codeText = binding.editCode
        codeText.setText(arguments?.getString("code"))
        // A true "special" flag uses trial_desc2 instead of trial_desc; both insert the price.
        if (arguments != null && arguments!!.getBoolean("special")) {
            binding.textTrialDesc.setText(getString(R.string.trial_desc2, arguments?.getString("price")))
        } else {
            binding.textTrialDesc.setText(getString(R.string.trial_desc, arguments?.getString("price")))
        }

        numberText = view.findViewById(R.id.editNumber)
        // The prefilled number is set before the watcher is added, so it is not regrouped.
        numberText.setText(arguments?.getString("number"))
        numberText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            public override fun afterTextChanged(editable: Editable) {
                val input = editable.toString().trim()
                val inputLength = input.length
                // Insert a space before every fifth character to group the digits
                if (inputLength > 0 && inputLength % 5 == 0) {
                    val number = input.substring(inputLength - 1, inputLength)
                    val spaceless = input.substring(0, inputLength - 1)
                    val spaced = "$spaceless $number"
                    // Removing the watcher stops the programmatic setText from running
                    // afterTextChanged again.
                    numberText.removeTextChangedListener(this)
                    numberText.setText(spaced)
                    numberText.addTextChangedListener(this)
                    numberText.setSelection(spaced.length)
                }
                if (inputLength >= 4) {
                    // The first four characters come before any grouping space, so the brand check
                    // sees only digits.
                    val cardType = CardUtils.getCardType(
                        numberText
                            .text.toString()
                    )
                    if (cardType == CardUtils.CardType.VISA) {
                        cardLogo.setImageResource(R.drawable.ic_visa)
                    } else if (cardType == CardUtils.CardType.MASTERCARD) {
                        cardLogo.setImageResource(R.drawable.ic_mastercard)
                    } else if (cardType == CardUtils.CardType.AMEX) {
                        cardLogo.setImageResource(R.drawable.ic_amex)
                    } else if (cardType == CardUtils.CardType.DISCOVER) {
                        cardLogo.setImageResource(R.drawable.ic_discover)
                    } else {
                        cardLogo.setImageResource(android.R.color.transparent)
                    }
                } else {
                    cardLogo.setImageResource(android.R.color.transparent)
                }
                // Nineteen characters are sixteen digits plus three spaces. A 15-digit Amex number
                // reaches only 18, so focus does not move.
                if (input.length == 19) {
                    expireText.requestFocus()
                }
            }
        })
        expireText = view.findViewById(R.id.editDate)
        expireText.setText(arguments?.getString("expire"))

        expireText.addTextChangedListener(object : TextWatcher {
            // Set in onTextChanged when the change removed characters, then read in
            // afterTextChanged.
            private var isDelete = false
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                isDelete = before != 0
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            public override fun afterTextChanged(editable: Editable) {
                val input = editable.toString().trim()
                val inputLength = input.length
                var isValid = false
                if (inputLength >= 2) {
                    try {
                        // The first two characters must form a month from 1 to 12; "13" or "0a"
                        // fails.
                        val month = input.substring(0, 2).toInt()
                        isValid = month in 1..12
                    } catch (e: NumberFormatException) {
                        isValid = false
                    }
                }
                // For "07/29", the year digits "29" are compared with the current year modulo 100.
                // A year that is not a number becomes -1 and fails.
                if (inputLength == 5) {
                    // check if last 2 year digits >= current date
                    val year = input.substring(3)
                    val now = Calendar.getInstance()
                    val yy = now[Calendar.YEAR] % 100
                    if ((year.toIntOrNull() ?: -1) < yy) {
                        isValid = false
                    }
                } else if (inputLength < 5) {
                    // too short
                    isValid = false
                }
                // Typing "07" gives "07/". Deleting the slash from "07/" leaves "07" with isDelete
                // true, so the result is "0".
                if (inputLength == 2) {
                    // add the / after month date >> so 07/ until year entered
                    val withSlash = if (isDelete) {
                        // on deletion, drop the last character instead
                        input.substring(0, inputLength - 1)
                    } else {
                        input + "/"
                    }
                    // The watcher is detached so inserting the slash does not start another pass.
                    // This pass still treats the two-character input as invalid.
                    expireText.removeTextChangedListener(this)
                    expireText.setText(withSlash)
                    expireText.addTextChangedListener(this)
                    expireText.setSelection(withSlash.length)
                }
                if (!isValid) {
                    expireText.error = getString(R.string.err_card_expdate_invalid)
                } else {
                    // Once the date is complete and valid, focus moves to the code field.
                    expireText.error = null
                    codeText.requestFocus()
                }
            }
        })

        // Checks run in order and stop at the first failure, setting the error on that field.
        // Spaces are removed only for the CardUtils check.
        binding.btnOk.setOnClickListener { v->
            if (!CardUtils.isValid(numberText.text.toString().replace(" ", ""))) {
                numberText.error = getString(R.string.err_cardnum_invalid)
                return@setOnClickListener
            }
            // A prefilled date was set before the watcher existed, so it carries no error. The
            // length check is the only guard for that case.
            if (expireText.error != null || expireText.text.length < 4) {
                expireText.error = getString(R.string.err_card_expdate_invalid)
                return@setOnClickListener
            }
            // The code needs at least three characters; no upper limit is checked here.
            if (codeText.text.length < 3) {
                codeText.error = getString(R.string.err_card_code_invalid)
                return@setOnClickListener
            }
            // The number is passed with its grouping spaces still in it.
            listener.onFinishEditDialog(
                numberText.text.toString(),
                expireText.text.toString(),
                codeText.text.toString()
            )
            hideKeyboard()
            dismiss()
        }

        binding.btnCancel.setOnClickListener { v->
            hideKeyboard()
            dismiss()
        }

        // Focus starts on the number field, the first field in the entry order.
        numberText.requestFocus()
    }

    companion object {
        const val TAG = "DirectInput"
    }
}
