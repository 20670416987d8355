package com.raldavia.shopyaar

// A product being entered in the wizard, kept as editable text.
data class WizardProduct(var name: String, var price: String, var qty: String)
